package com.intel.mw;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The platform service's binder: tells the library where the platform's sockets are. Laid out as
 * Android's aidl tool lays out an interface, so that a local and a remote binder both work.
 */
public interface IMiddleWareBinder extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IMiddleWareBinder {
		/**
		 * Both sides must use this descriptor; enforceInterface rejects a mismatched token.
		 */
		private static final String DESCRIPTOR = "com.intel.mw.IMiddleWareBinder";

		/**
		 * Transaction code shared by Stub and Proxy; changing it breaks remote calls.
		 */
		static final int TRANSACTION_getPath = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IMiddleWareBinder interface, generating a proxy if
		 * needed.
		 */
		public static IMiddleWareBinder asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// In the same process the object comes back directly, with no parcelling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMiddleWareBinder) {
				return (IMiddleWareBinder) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers interface queries with the descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getPath:
				data.enforceInterface(DESCRIPTOR);
				String result = this.getPath();
				// writeNoException must precede the result, because the proxy calls readException
				// first.
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMiddleWareBinder {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String getPath() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes a blocking call that waits for the reply.
					mRemote.transact(TRANSACTION_getPath, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					// Both parcels are recycled even when the call throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/** The directory that holds the platform's qwarq_control, qwarq_event and qwarq_data. */
	public String getPath() throws RemoteException;
}
