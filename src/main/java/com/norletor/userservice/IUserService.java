/*
 * Declares a cross-process user service contract along with its Binder plumbing. The interface
 * lists sign-out, user-change and entitlement calls. On the service side, Stub decodes each
 * incoming transaction and dispatches it to the implementing method. On the client side, Proxy
 * encodes each call into a Parcel and sends it through the remote IBinder, so both sides must
 * agree on transaction codes, the descriptor token and the exact order of arguments. Calls the
 * remote binder does not handle go to a process-wide fallback stored in a static field of Proxy.
 */
package com.norletor.userservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserService extends IInterface {
	void signOut() throws RemoteException;

	/**
	 * The listener travels as a binder reference so the service can call back into the caller, and
	 * the display name follows it as a plain string.
	 */
	void addUserChangeListener(IUserChangeListener userChangeListener, String appDisplayName) throws RemoteException;

	void removeUserChangeListener(IUserChangeListener userChangeListener) throws RemoteException;

	/**
	 * The result comes back through the listener, not a return value, and the call returns once
	 * the service side has finished handling the transaction.
	 */
	void getUserInfo(IUserInfoListener userInfoListener) throws RemoteException;

	void waitForSignInListeners(IApplicationReady applicationReadyListener) throws RemoteException;

	void forceRefreshUserEntitlement() throws RemoteException;

	void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException;

	void removeUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException;

	/**
	 * ttlMilliSeconds is passed through unchanged as an int, and its meaning is left to the
	 * implementing service.
	 */
	void getUserEntitlement(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException;

	/**
	 * Unlike its neighbours, this call returns a value over the same transaction: a
	 * UserEntitlement, or null when the service side produced none.
	 */
	UserEntitlement getEntitlement(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException;

	void getEntitlementCached(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException;

	/**
	 * The service side extends this class and implements the interface methods, and onTransact
	 * turns each incoming transaction back into one of those calls.
	 */
	public static abstract class Stub extends Binder implements IUserService {
		/**
		 * Both sides must use the same string or enforceInterface rejects the call.
		 */
		private static final String DESCRIPTOR = "com.norletor.userservice.IUserService";
		/**
		 * These codes identify each method on the wire, so client and service must agree on every
		 * value, and renumbering breaks callers built against the old numbers; they start at 1,
		 * Binder's first user call code.
		 */
		static final int TRANSACTION_signOut = 1;
		static final int TRANSACTION_addUserChangeListener = 2;
		static final int TRANSACTION_removeUserChangeListener = 3;
		static final int TRANSACTION_getUserInfo = 4;
		static final int TRANSACTION_waitForSignInListeners = 5;
		static final int TRANSACTION_forceRefreshUserEntitlement = 6;
		static final int TRANSACTION_addUserEntitlementListener = 7;
		static final int TRANSACTION_removeUserEntitlementListener = 8;
		static final int TRANSACTION_getUserEntitlement = 9;
		static final int TRANSACTION_getEntitlement = 10;
		static final int TRANSACTION_getEntitlementCached = 11;

		public Stub() {
			// Registers this object under the descriptor so that queryLocalInterface in
			// asInterface can return it directly to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IUserService asInterface(IBinder obj) {
			// A null binder yields null instead of a proxy around nothing.
			if (obj == null) {
				return null;
			} else {
				// A non-null local interface means the binder lives in this process, so calls skip
				// marshalling; otherwise a Proxy wraps the binder and every call becomes a
				// transaction.
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				return iin != null && iin instanceof IUserService ? (IUserService) iin
						: new Proxy(obj);
			}
		}

		/**
		 * Each branch checks the interface token the proxy wrote, reads arguments in the order the
		 * proxy wrote them, calls the implementation and writes an empty exception header so
		 * readException on the client returns normally; flags is not consulted.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			UserEntitlement _result;
			switch (code) {
				// Answers Binder's descriptor query without any interface token check.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_signOut:
					data.enforceInterface(DESCRIPTOR);
					this.signOut();
					reply.writeNoException();
					return true;
				case TRANSACTION_addUserChangeListener:
					data.enforceInterface(DESCRIPTOR);
					// The binder is read before the string, mirroring the proxy's write order;
					// swapping them would misread both values.
					this.addUserChangeListener(
							IUserChangeListener.Stub.asInterface(data.readStrongBinder()), data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_removeUserChangeListener:
					data.enforceInterface(DESCRIPTOR);
					this.removeUserChangeListener(IUserChangeListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_getUserInfo:
					data.enforceInterface(DESCRIPTOR);
					this.getUserInfo(IUserInfoListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_waitForSignInListeners:
					data.enforceInterface(DESCRIPTOR);
					this.waitForSignInListeners(IApplicationReady.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_forceRefreshUserEntitlement:
					data.enforceInterface(DESCRIPTOR);
					this.forceRefreshUserEntitlement();
					reply.writeNoException();
					return true;
				case TRANSACTION_addUserEntitlementListener:
					data.enforceInterface(DESCRIPTOR);
					this.addUserEntitlementListener(IUserEntitlementListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_removeUserEntitlementListener:
					data.enforceInterface(DESCRIPTOR);
					this.removeUserEntitlementListener(IUserEntitlementListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_getUserEntitlement:
					data.enforceInterface(DESCRIPTOR);
					// The int follows the binder, matching writeInt after writeStrongBinder in the
					// proxy.
					this.getUserEntitlement(IUserEntitlementListener.Stub.asInterface(data.readStrongBinder()), data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_getEntitlement:
					data.enforceInterface(DESCRIPTOR);
					_result = this.getEntitlement(IUserEntitlementListener.Stub.asInterface(data.readStrongBinder()), data.readInt());
					reply.writeNoException();
					// After the exception header the reply holds an int presence flag, followed by
					// the entitlement's fields only when the flag is 1; for example, a null result
					// yields the header plus 0, which the proxy turns back into null.
					if (_result != null) {
						reply.writeInt(1);
						// The flag marks the object as a return value.
						_result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					} else {
						reply.writeInt(0);
					}

					return true;
				case TRANSACTION_getEntitlementCached:
					data.enforceInterface(DESCRIPTOR);
					this.getEntitlementCached(IUserEntitlementListener.Stub.asInterface(data.readStrongBinder()), data.readInt());
					reply.writeNoException();
					return true;
				default:
					// Codes not listed here go to Binder's own handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Installs the shared fallback: it throws only if a fallback is already stored, while a
		 * null argument stores nothing and returns false, so a later call can still succeed; for
		 * example, a first non-null call returns true and any call after it throws
		 * IllegalStateException.
		 */
		public static boolean setDefaultImpl(IUserService impl) {
			if (Proxy.sDefaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				Proxy.sDefaultImpl = impl;
				return true;
			}

			return false;
		}

		public static IUserService getDefaultImpl() {
			return Proxy.sDefaultImpl;
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IUserService {
			/**
			 * Shared by every Proxy in the process, and set here only through Stub.setDefaultImpl.
			 */
			public static IUserService sDefaultImpl;
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			/**
			 * Returns the remote binder rather than this object, so writing the proxy into another
			 * parcel forwards the original reference.
			 */
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void signOut() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// transact returning false means the remote side did not handle the code, and
					// only then, if a fallback is installed, is the call redirected locally;
					// otherwise execution continues to readException.
					if (!this.mRemote.transact(TRANSACTION_signOut, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().signOut();
						return;
					}

					// Rethrows on this side any exception the service recorded in the reply
					// header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void addUserChangeListener(IUserChangeListener userChangeListener, String appDisplayName) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is written as a null binder, and on the service side
					// asInterface then yields null for it.
					_data.writeStrongBinder(userChangeListener != null ? userChangeListener.asBinder() : null);
					_data.writeString(appDisplayName);
					if (!this.mRemote.transact(TRANSACTION_addUserChangeListener, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().addUserChangeListener(userChangeListener, appDisplayName);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void removeUserChangeListener(IUserChangeListener userChangeListener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(userChangeListener != null ? userChangeListener.asBinder() : null);
					if (!this.mRemote.transact(TRANSACTION_removeUserChangeListener, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().removeUserChangeListener(userChangeListener);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void getUserInfo(IUserInfoListener userInfoListener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(userInfoListener != null ? userInfoListener.asBinder() : null);
					if (!this.mRemote.transact(TRANSACTION_getUserInfo, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().getUserInfo(userInfoListener);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void waitForSignInListeners(IApplicationReady applicationReadyListener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(applicationReadyListener != null ? applicationReadyListener.asBinder() : null);
					if (!this.mRemote.transact(TRANSACTION_waitForSignInListeners, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().waitForSignInListeners(applicationReadyListener);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void forceRefreshUserEntitlement() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Carries no arguments beyond the token, so the stub reads nothing after
					// enforceInterface.
					if (!this.mRemote.transact(TRANSACTION_forceRefreshUserEntitlement, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().forceRefreshUserEntitlement();
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void addUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					if (!this.mRemote.transact(TRANSACTION_addUserEntitlementListener, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().addUserEntitlementListener(listener);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void removeUserEntitlementListener(IUserEntitlementListener listener) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					if (!this.mRemote.transact(TRANSACTION_removeUserEntitlementListener, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().removeUserEntitlementListener(listener);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public void getUserEntitlement(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					_data.writeInt(ttlMilliSeconds);
					if (!this.mRemote.transact(TRANSACTION_getUserEntitlement, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().getUserEntitlement(listener, ttlMilliSeconds);
						return;
					}

					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}

			public UserEntitlement getEntitlement(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				UserEntitlement _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					_data.writeInt(ttlMilliSeconds);
					// The fallback's return value is passed straight back without reading the
					// reply parcel.
					if (!this.mRemote.transact(TRANSACTION_getEntitlement, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						_result = Stub.getDefaultImpl().getEntitlement(listener, ttlMilliSeconds);
						return _result;
					}

					_reply.readException();
					// Reads the presence flag the stub wrote: a nonzero flag means entitlement
					// fields follow and CREATOR rebuilds the object from them, while zero means
					// the service returned null.
					if (_reply.readInt() != 0) {
						_result = UserEntitlement.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}

				// _result is assigned on every path that reaches this line, because the fallback
				// path returns from inside the try block.
				return _result;
			}

			public void getEntitlementCached(IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
					_data.writeInt(ttlMilliSeconds);
					if (!this.mRemote.transact(TRANSACTION_getEntitlementCached, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().getEntitlementCached(listener, ttlMilliSeconds);
						return;
					}

					// The service reports through the listener, so the reply carries only the
					// exception header and nothing more is read.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}

			}
		}
	}

	/**
	 * Every method here does nothing, and getEntitlement returns null, so passing an instance to
	 * setDefaultImpl makes unhandled calls return quietly.
	 */
	class Default implements IUserService {
		@Override
		public void signOut() throws RemoteException {

		}

		@Override
		public void addUserChangeListener(com.norletor.userservice.IUserChangeListener userChangeListener, String appDisplayName) throws RemoteException {

		}

		@Override
		public void removeUserChangeListener(com.norletor.userservice.IUserChangeListener userChangeListener) throws RemoteException {

		}

		@Override
		public void getUserInfo(com.norletor.userservice.IUserInfoListener userInfoListener) throws RemoteException {

		}

		@Override
		public void waitForSignInListeners(com.norletor.userservice.IApplicationReady applicationReadyListener) throws RemoteException {

		}

		@Override
		public void forceRefreshUserEntitlement() throws RemoteException {

		}

		@Override
		public void addUserEntitlementListener(com.norletor.userservice.IUserEntitlementListener listener) throws RemoteException {

		}

		@Override
		public void removeUserEntitlementListener(com.norletor.userservice.IUserEntitlementListener listener) throws RemoteException {

		}

		@Override
		public void getUserEntitlement(com.norletor.userservice.IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {

		}

		@Override
		public com.norletor.userservice.UserEntitlement getEntitlement(com.norletor.userservice.IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {
			// Callers on the fallback path therefore get null, the same value the proxy produces
			// when the reply flag is 0.
			return null;
		}

		@Override
		public void getEntitlementCached(com.norletor.userservice.IUserEntitlementListener listener, int ttlMilliSeconds) throws RemoteException {

		}

		@Override
		public android.os.IBinder asBinder() {
			// No binder backs this object, so asBinder yields null.
			return null;
		}
	}
}
