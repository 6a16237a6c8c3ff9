/*
 * Keeps ActionCommand items in last-in, first-out order on doubly linked TreeNode nodes: tail is
 * the top, head the bottom, and each node's right link points to the item pushed before it. Pop
 * and peek hand the item back through a StackCursor's data field and return false when there is
 * nothing to give.
 */
package com.milerel.kclientlibv40;

// ***************************************************************************
//
//                         LINKED STACK
//
// ***************************************************************************

public class LinkedStack
{

int size;
TreeNode head;
TreeNode tail;

	public LinkedStack()
	{
	size=0;
	head=null;
	tail=null;
	}

	boolean isEmpty()
	{
		if(size==0) return true;
		return false;
	}




	boolean pop(StackCursor p_cursor)
	{
		if(size==0) return false; // stack is empty
		p_cursor.data=tail.item;
		if(size==1)
				{
				head=null;
				tail=null;
				size--;
				return true;
				}

		// Detaches the old top from the node below, so the new top has no left neighbour.
		tail.right.left=null;
		tail=tail.right;

		size--;
		return true;
	}

	boolean push(ActionCommand p_item)
	{
		TreeNode newNode= new TreeNode();
		newNode.item=p_item;
		newNode.left=null;
		newNode.right=null;

		if(head==null)
		{
			head=newNode;
			tail=head;
		}
		else
		{
			newNode.right=tail;
			tail.left=newNode;
			tail=newNode;
		}

		size++;
		return true;

	}
	boolean peek(StackCursor p_cursor)
	{
		return peekAt(p_cursor, 0);
	}
	boolean peekAt(StackCursor p_cursor, int w_pos)
	{

		if(size==0) return false; // stack is empty
		if((size-1)<w_pos) return false; // stack-invalid position

		int i;

		TreeNode w_pt=tail;

		// Position 0 is the top; each step goes one push older, e.g. w_pos 2 gives the third most
		// recent item.
		for(i=w_pos;i>0;i--) w_pt=w_pt.right;


		p_cursor.data=w_pt.item;
		return true;
	}


}  // END OF CLASS
