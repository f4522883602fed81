/*
 * Defines a one-way Binder callback with a single notification and no result, along with its Stub
 * and Proxy. The Proxy sends transaction 1 with flag 1 (one-way) and no reply parcel, so the
 * caller does not wait for the receiver. The receiving Stub checks the interface token and calls
 * updateOverlayWindowsState. When transact returns false and a default implementation is
 * registered, the Proxy calls that implementation locally instead.
 */
package android.os;

public interface ISMARTOverlayWindowListener extends IInterface {

   void updateOverlayWindowsState() throws RemoteException;

   abstract class Stub extends Binder implements ISMARTOverlayWindowListener {
      private static final String DESCRIPTOR = "android.os.ISMARTOverlayWindowListener";
      static final int TRANSACTION_updateOverlayWindowsState = 1;

      public Stub() {
         // Lets queryLocalInterface find this object so that same-process callers get it back
         // directly from asInterface.
         this.attachInterface(this, "android.os.ISMARTOverlayWindowListener");
      }

      /**
       * Returns null for a null binder, the registered local object when its type matches, and
       * otherwise a new Proxy.
       */
      public static ISMARTOverlayWindowListener asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("android.os.ISMARTOverlayWindowListener");
            return (ISMARTOverlayWindowListener)(localInterface != null && localInterface instanceof ISMARTOverlayWindowListener?(ISMARTOverlayWindowListener)localInterface:new Proxy(binder));
         }
      }

      /**
       * The first non-null implementation wins and later calls return false.
       */
      public static boolean setDefaultImpl(ISMARTOverlayWindowListener impl) {
         if(ISMARTOverlayWindowListener.Stub.Proxy.sDefaultImpl == null && impl != null) {
            ISMARTOverlayWindowListener.Stub.Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public static ISMARTOverlayWindowListener getDefaultImpl() {
         return ISMARTOverlayWindowListener.Stub.Proxy.sDefaultImpl;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if(code != 1) {
            // 1598968902 is IBinder.INTERFACE_TRANSACTION
            if(code != 1598968902) {
               return super.onTransact(code, data, reply, flags);
            } else {
               reply.writeString("android.os.ISMARTOverlayWindowListener");
               return true;
            }
         } else {
            data.enforceInterface("android.os.ISMARTOverlayWindowListener");
            // No reply is written here because one-way callers pass no reply parcel and never read
            // one.
            this.updateOverlayWindowsState();
            return true;
         }
      }

      private static class Proxy implements ISMARTOverlayWindowListener {
         /**
          * A fallback shared by every Proxy instance and set only through setDefaultImpl.
          */
         public static ISMARTOverlayWindowListener sDefaultImpl;
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "android.os.ISMARTOverlayWindowListener";
         }

         public void updateOverlayWindowsState() throws RemoteException {
            // Only a request parcel is needed, since a one-way call gets no reply.
            Parcel data = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.os.ISMARTOverlayWindowListener");
               // one-way call: no reply parcel
               if(!this.mRemote.transact(1, data, (Parcel)null, 1) && ISMARTOverlayWindowListener.Stub.getDefaultImpl() != null) {
                  ISMARTOverlayWindowListener.Stub.getDefaultImpl().updateOverlayWindowsState();
                  return;
               }
            } finally {
               data.recycle();
            }

         }
      }
   }

   /**
    * A placeholder that ignores the notification and has no binder.
    */
   class Default implements ISMARTOverlayWindowListener {
      public IBinder asBinder() {
         return null;
      }

      public void updateOverlayWindowsState() throws RemoteException {
      }
   }
}
