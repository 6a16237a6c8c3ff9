/*
 * Defines a one-method Binder callback that carries a string from one process to another. The
 * Proxy side packs onDataReceived into a Parcel and sends it as transaction 1. The Stub side's
 * onTransact unpacks that Parcel and calls the subclass's onDataReceived. asInterface decides
 * whether a given IBinder is used directly or wrapped in a new Proxy.
 */
package com.c.datacollection;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataCollectionListener extends IInterface
{
	public static abstract class Stub extends Binder implements
			DataCollectionListener
	{
		private static class Proxy implements DataCollectionListener
		{
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			public IBinder asBinder()
			{
				return this.remote;
			}

			/**
			 * Blocks until the other side has handled the call, since flags 0 asks for a reply;
			 * readException rethrows any exception the receiver wrote, and both parcels return to
			 * the pool in the finally block even when transact fails.
			 */
			public void onDataReceived(String data) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionListener");
					// The token and then the string must be written in the same order that
					// onTransact enforces and reads them.
					_data.writeString(data);
					this.remote.transact(1, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		public Stub()
		{
			attachInterface(this,
					"com.intermec.datacollectionservice.IDataCollectionListener");
		}

		public static DataCollectionListener asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// This is non-null only when the IBinder is a Stub in this process, so local callers
			// get the object itself and skip parceling.
			IInterface iin = obj
					.queryLocalInterface("com.intermec.datacollectionservice.IDataCollectionListener");
			if (iin != null && (iin instanceof DataCollectionListener))
			{
				return (DataCollectionListener) iin;
			}
			return new Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			switch (code)
			{
			// Answers a descriptor query by writing the interface name, without running any
			// listener code.
			case 1598968902:
				reply.writeString("com.intermec.datacollectionservice.IDataCollectionListener");
				return true;
			case 1:
				// Rejects a parcel whose leading token does not name this interface before
				// anything is read from it.
				data.enforceInterface("com.intermec.datacollectionservice.IDataCollectionListener");

				String _arg0 = data.readString();
				onDataReceived(_arg0);
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}

	public abstract void onDataReceived(String paramString)
			throws RemoteException;
}
