/*
 * Defines a Binder interface through which a client sends a string query and gets a string back.
 * It also lets the client register or unregister a DataCollectionListener so the service side can
 * call it back. Each Proxy method writes a Parcel and calls transact with code 1, 2 or 3. The
 * matching case in Stub.onTransact reads the Parcel in the same order and calls the abstract
 * method on the implementation. Listeners cross the process boundary as their IBinder and are
 * rebuilt with DataCollectionListener.Stub.asInterface.
 */
package com.c.datacollection;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataCollectionService extends IInterface
{
	public static abstract class Stub extends Binder implements
			DataCollectionService
	{
		private static class Proxy implements DataCollectionService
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
			 * Reads the exception marker first and the result string second, mirroring the order
			 * onTransact writes them; a null scope or result travels as a null string.
			 */
			public String query(String scope) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
					_data.writeString(scope);
					this.remote.transact(1, _data, _reply, 0);
					_reply.readException();
					String _result = _reply.readString();
					return _result;
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			public void register(DataCollectionListener cb)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
					// Only the listener's IBinder is sent, and a null listener goes as a null
					// binder, which the service side turns back into null through asInterface.
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					this.remote.transact(2, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregister(DataCollectionListener cb)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.intermec.datacollectionservice.IDataCollectionService");
					// Same conversion as register, so unregister hands the service a listener
					// rebuilt from the same kind of binder that register sent.
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					this.remote.transact(3, _data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		public static DataCollectionService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}

			IInterface iin = obj
					.queryLocalInterface("com.intermec.datacollectionservice.IDataCollectionService");
			if (iin != null && (iin instanceof DataCollectionService))
			{ return (DataCollectionService) iin; }

			return new Proxy(obj);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			String _result;
			switch (code)
			{
			case 1598968902:
				reply.writeString("com.intermec.datacollectionservice.IDataCollectionService");
				return true;
			case 1:
				data.enforceInterface("com.intermec.datacollectionservice.IDataCollectionService");

				String _arg0 = data.readString();

				// The result is written after the no-exception marker, the order in which query's
				// Proxy reads them.
				_result = query(_arg0);
				reply.writeNoException();
				reply.writeString(_result);

				return true;
			case 2:
				data.enforceInterface("com.intermec.datacollectionservice.IDataCollectionService");

				// For a listener in another process this builds a new Proxy on every call, so the
				// objects passed to register and later to unregister for one listener are
				// different objects, and comparing them by reference will not pair them.
				DataCollectionListener _arg1 = DataCollectionListener.Stub
						.asInterface(data.readStrongBinder());
				register(_arg1);
				reply.writeNoException();
				return true;
			case 3:
				data.enforceInterface("com.intermec.datacollectionservice.IDataCollectionService");

				DataCollectionListener _arg2 = DataCollectionListener.Stub
						.asInterface(data.readStrongBinder());
				unregister(_arg2);
				reply.writeNoException();
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public abstract String query(String paramString) throws RemoteException;

	public abstract void register(DataCollectionListener paramDataCollectionListener)
			throws RemoteException;

	public abstract void unregister(DataCollectionListener paramDataCollectionListener)
			throws RemoteException;
}
