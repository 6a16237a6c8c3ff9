/*
 * A minimal concrete subclass of the abstract RecyclerView.ViewHolder that only wraps an item
 * view.
 */
package com.milerel.kclientlibv40;

import android.view.View;

class ItemViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder 
	{
	public ItemViewHolder(View itemView) 
		{
		super(itemView);
		}		
	}
