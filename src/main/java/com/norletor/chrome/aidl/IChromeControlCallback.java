/*
 * Defines the Binder callback through which a cookie-clearing request reports whether cookies were
 * cleared. The receiving side extends Stub, whose onTransact checks the token, decodes the boolean
 * and calls onClearCookiesComplete. The other side holds a Proxy, usually obtained by
 * IChromeControl's Stub from the binder a client passed in, and calls onClearCookiesComplete to
 * send the flag back. Default ignores the call and returns a null binder.
 */
package com.norletor.chrome.aidl;

import android.os.RemoteException;

/**
 * Chrome control async callback interface
 */
public interface IChromeControlCallback extends android.os.IInterface
{
  /**
   * This token is separate from IChromeControl's, so the two interfaces can reuse the same
   * transaction code without being confused with each other.
   */
  public static final java.lang.String DESCRIPTOR = "com.norletor.chrome.aidl.IChromeControlCallback";
  /** Default implementation for IChromeControlCallback. */
  public static class Default implements IChromeControlCallback
  {
    @Override public void onClearCookiesComplete(boolean isCookiesCleared) throws RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IChromeControlCallback
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching the descriptor lets asInterface return this object directly when the callback
      // lives in the same process as its caller.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.norletor.chrome.aidl.IChromeControlCallback interface,
     * generating a proxy if needed.
     */
    public static IChromeControlCallback asInterface(android.os.IBinder obj)
    {
      // A null binder maps to null, which is what IChromeControl's Stub hands to removeAllCookies
      // when the client sent no callback.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A local object skips marshalling; anything else is reached through a Proxy.
      if (((iin!=null)&&(iin instanceof IChromeControlCallback))) {
        return ((IChromeControlCallback)iin);
      }
      return new Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // System transaction codes fall outside this range and carry no interface token, so only
      // user calls are checked.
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
        case TRANSACTION_onClearCookiesComplete:
        {
          boolean _arg0;
          // The boolean travels as an int, and any nonzero value reads as true, which matches the
          // 1 or 0 that Proxy writes.
          _arg0 = (0!=data.readInt());
          this.onClearCookiesComplete(_arg0);
          // The no-exception marker is what Proxy.readException expects at the start of the reply.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements IChromeControlCallback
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
      @Override public void onClearCookiesComplete(boolean isCookiesCleared) throws RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Encodes true as 1 and false as 0, the counterpart of the readInt check in onTransact.
          _data.writeInt(((isCookiesCleared)?(1):(0)));
          // Flags 0 make the caller block until the receiver's onClearCookiesComplete returns.
          mRemote.transact(Stub.TRANSACTION_onClearCookiesComplete, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          // Recycling happens in finally, so both parcels are released even if the remote call
          // throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_onClearCookiesComplete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void onClearCookiesComplete(boolean isCookiesCleared) throws RemoteException;
}
