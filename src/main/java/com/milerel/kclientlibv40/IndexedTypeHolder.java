/*
 * A mutable pair of a com.a.e.t reference and an int array, both public.
 */
package com.milerel.kclientlibv40;

class IndexedTypeHolder
{
	public com.a.e.t type = null;
	public int[] indexes = null;
	
	public IndexedTypeHolder(com.a.e.t mytype,int[] myindexes)
	{
		type = mytype;
		indexes = myindexes;
	}
	
}
