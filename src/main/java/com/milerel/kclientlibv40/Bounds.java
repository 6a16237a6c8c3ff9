/*
 * Keeps an integer rectangle as left, top, right and bottom edges; the double overloads truncate
 * each value toward zero. setLeft and setTop move the whole box and keep its size, while setWidth
 * and setHeight move only the right or bottom edge.
 */
package com.milerel.kclientlibv40;

public class Bounds
{
	private int top;
	private int left;
	private int bottom;
	private int right;
	
	Bounds()
	{
		this.top = 0;
		this.left = 0;
		this.bottom = 0;
		this.right = 0;
	}
	
	Bounds(double l, double t, double r, double b)
	{
		this.top = (int) t;
		this.left = (int) l;
		this.bottom = (int) b;
		this.right = (int) r;
	}
	
	void setBounds(int l, int t, int r, int b)
	{
		this.top = t;
		this.left = l;
		this.bottom = b;
		this.right = r;
	}

	void setBounds(double l, double t, double r, double b)
	{
		this.top = (int) t;
		this.left = (int) l;
		this.bottom = (int) b;
		this.right = (int) r;
	}
	
	void shrink(int l, int t, int r, int b)
	{
		this.left -= l;
		this.top -= t;
		this.right -= r;
		this.bottom -= b;
	}
	
	int getLeft()
	{
		return this.left;
	}
	
	int getTop()
	{
		return this.top;
	}
	
	int getRight()
	{
		return this.right;
	}

	int getBottom()
	{
		return this.bottom;
	}
	
	int getX()
	{
		return this.left;
	}

	int getY()
	{
		return this.top;
	}

	int getWidth()
	{
		return this.right - this.left;
	}
	
	int getHeight()
	{
		return this.bottom - this.top;
	}
	
	/**
	 * Example: left 10, right 50, setLeft(20) gives delta 10, so right becomes 60 and the width
	 * stays 40.
	 */
	void setLeft(int i)
	{
		int delta = i - this.left;
		this.left = i;
		this.right += delta;
	}
	
	void setTop(int i)
	{
		int delta = i - this.top;
		this.top = i;
		this.bottom += delta;
	}
	
	/**
	 * Width and height are derived from the edges, so these setters move only the right or bottom
	 * edge.
	 */
	void setWidth(int i)
	{
		this.right = this.left + i;
	}
	
	void setHeight(int i)
	{
		this.bottom = this.top + i;
	}
}
