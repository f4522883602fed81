/*
 * Defines a Binder IPC contract with a single call, removeAllCookies, which hands the service a
 * callback binder for reporting the outcome later. On the service side, Stub.onTransact checks the
 * interface token, turns the received binder into an IChromeControlCallback and calls the abstract
 * removeAllCookies. On the client side, Proxy writes the token and the callback binder, makes a
 * blocking transact and rethrows any exception the service reported. asInterface chooses between
 * the local object and a Proxy, and Default does nothing.
 */
package com.norletor.chrome.aidl;

import android.os.RemoteException;

/**
 * Chrome control interface
 */
public interface IChromeControl extends android.os.IInterface
{
  /**
   * Proxy writes this string as the interface token and onTransact checks it with
   * enforceInterface, so both processes must use the same value.
   */
  public static final java.lang.String DESCRIPTOR = "com.norletor.chrome.aidl.IChromeControl";
  /** Default implementation for IChromeControl. */
  public static class Default implements IChromeControl
  {
    @Override public void removeAllCookies(IChromeControlCallback callback) throws RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IChromeControl
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface return this object when caller and
      // service share a process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.chrome.aidl.IChromeControl interface,
     * generating a proxy if needed.
     */
    public static IChromeControl asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IChromeControl))) {
        return ((IChromeControl)iin);
      }
      // Only binders with no matching local interface, in practice remote ones, get wrapped in a
      // Proxy.
      return new Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only user call codes carry a token; system codes such as INTERFACE_TRANSACTION are
      // dispatched without the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_removeAllCookies:
        {
          IChromeControlCallback _arg0;
          // The callback arrives as a raw binder; asInterface returns null here if the client
          // passed null.
          _arg0 = IChromeControlCallback.Stub.asInterface(data.readStrongBinder());
          this.removeAllCookies(_arg0);
          // Proxy's readException consumes this marker, so it must be written even though the
          // method returns nothing.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements IChromeControl
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void removeAllCookies(IChromeControlCallback callback) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          // Flags 0 make this a blocking call that waits for the service's removeAllCookies to
          // return; the cleared result comes back separately through the callback.
          mRemote.transact(Stub.TRANSACTION_removeAllCookies, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * The service and the client must agree on this code; it is the first user call code because
     * there is only one method.
     */
    static final int TRANSACTION_removeAllCookies = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void removeAllCookies(IChromeControlCallback callback) throws RemoteException;
}
