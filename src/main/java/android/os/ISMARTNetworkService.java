/*
 * Defines a cross-process Binder contract for four Ethernet queries and actions, plus the Stub and
 * Proxy that carry those calls between processes. A caller passes an IBinder to asInterface. A
 * binder in the same process comes back as its Stub object. Any other binder is wrapped in a
 * Proxy, which writes the interface token, any boolean as an int and transaction code 1 to 4 into
 * a Parcel. On the service side onTransact checks the token, calls the subclass implementation and
 * writes a no-exception header followed by any result, which the Proxy reads back in that order.
 */
package android.os;

public interface ISMARTNetworkService extends IInterface {

   String getBSqExternalEthernetInterface() throws RemoteException;

   String getEthernetInterface(boolean arg) throws RemoteException;

   boolean hasEthernetLink(boolean arg) throws RemoteException;

   void updateEthernetLinkStatus() throws RemoteException;

   abstract class Stub extends Binder implements ISMARTNetworkService {
      /**
       * The same descriptor literal is written by the Proxy and checked by onTransact and
       * queryLocalInterface, so every copy must stay identical.
       */
      private static final String DESCRIPTOR = "android.os.ISMARTNetworkService";
      /**
       * These codes are the wire numbers; the Proxy methods and onTransact use the literals 1 to 4
       * directly, so renumbering means editing both sides.
       */
      static final int TRANSACTION_getBSqExternalEthernetInterface = 1;
      static final int TRANSACTION_getEthernetInterface = 2;
      static final int TRANSACTION_hasEthernetLink = 3;
      static final int TRANSACTION_updateEthernetLinkStatus = 4;

      public Stub() {
         // Registering under the descriptor lets queryLocalInterface on this binder return the
         // object itself, so in-process callers skip marshalling.
         this.attachInterface(this, "android.os.ISMARTNetworkService");
      }

      /**
       * Returns null for a null binder. It returns the local object when one with the right type
       * is registered, and otherwise wraps the binder in a new Proxy on each call.
       */
      public static ISMARTNetworkService asInterface(IBinder binder) {
         if(binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("android.os.ISMARTNetworkService");
            return (ISMARTNetworkService)(localInterface != null && localInterface instanceof ISMARTNetworkService?(ISMARTNetworkService)localInterface:new Proxy(binder));
         }
      }

      /**
       * Only the first non-null implementation is kept. For example, setDefaultImpl(a) returns
       * true, a later setDefaultImpl(b) returns false, and a stays in place.
       */
      public static boolean setDefaultImpl(ISMARTNetworkService impl) {
         if(ISMARTNetworkService.Stub.Proxy.sDefaultImpl == null && impl != null) {
            ISMARTNetworkService.Stub.Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public static ISMARTNetworkService getDefaultImpl() {
         return ISMARTNetworkService.Stub.Proxy.sDefaultImpl;
      }

      /**
       * Codes other than 1 to 4 and the interface query fall through to Binder, which handles or
       * rejects them.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         if(code != 1) {
            if(code != 2) {
               if(code != 3) {
                  if(code != 4) {
                     // 1598968902 is IBinder.INTERFACE_TRANSACTION
                     if(code != 1598968902) {
                        return super.onTransact(code, data, reply, flags);
                     } else {
                        reply.writeString("android.os.ISMARTNetworkService");
                        return true;
                     }
                  } else {
                     data.enforceInterface("android.os.ISMARTNetworkService");
                     this.updateEthernetLinkStatus();
                     // Even with no result, the header is needed because the Proxy calls
                     // readException before returning.
                     reply.writeNoException();
                     return true;
                  }
               } else {
                  boolean hasLink;
                  label38: {
                     data.enforceInterface("android.os.ISMARTNetworkService");
                     // A boolean arrives as an int, and any non-zero value reads as true, so 1 or
                     // 7 give true and only 0 gives false.
                     if(data.readInt() != 0) {
                        hasLink = true;
                        break label38;
                     }

                     hasLink = false;
                  }

                  hasLink = this.hasEthernetLink(hasLink);
                  reply.writeNoException();
                  // The result goes back as 1 or 0, matching the Proxy's readInt() != 0 test.
                  reply.writeInt(hasLink?1:0);
                  return true;
               }
            } else {
               data.enforceInterface("android.os.ISMARTNetworkService");
               String ethernetInterface;
               boolean arg;
               label29: {
                  if(data.readInt() != 0) {
                     arg = true;
                     break label29;
                  }

                  arg = false;
               }

               ethernetInterface = this.getEthernetInterface(arg);
               reply.writeNoException();
               reply.writeString(ethernetInterface);
               return true;
            }
         } else {
            data.enforceInterface("android.os.ISMARTNetworkService");
            String externalInterface = this.getBSqExternalEthernetInterface();
            reply.writeNoException();
            reply.writeString(externalInterface);
            return true;
         }
      }

      private static class Proxy implements ISMARTNetworkService {
         /**
          * Shared by every Proxy of this interface and set only through setDefaultImpl.
          */
         public static ISMARTNetworkService sDefaultImpl;
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getBSqExternalEthernetInterface() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("android.os.ISMARTNetworkService");
               // The reply is read when transact succeeded or when no fallback is registered. The
               // default implementation runs only when transact returned false and one exists.
               if(this.mRemote.transact(1, data, reply, 0) || ISMARTNetworkService.Stub.getDefaultImpl() == null) {
                  reply.readException();
                  result = reply.readString();
                  return result;
               }

               result = ISMARTNetworkService.Stub.getDefaultImpl().getBSqExternalEthernetInterface();
            } finally {
               // The finally block frees both pooled parcels on every path, including the early
               // return and any thrown exception.
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getEthernetInterface(boolean arg) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("android.os.ISMARTNetworkService");
               // The write order, token first and then the int, must mirror the order in which
               // onTransact reads.
               data.writeInt(arg ? 1 : 0);
               if(!this.mRemote.transact(2, data, reply, 0) && ISMARTNetworkService.Stub.getDefaultImpl() != null) {
                  result = ISMARTNetworkService.Stub.getDefaultImpl().getEthernetInterface(arg);
                  return result;
               }

               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getInterfaceDescriptor() {
            return "android.os.ISMARTNetworkService";
         }

         public boolean hasEthernetLink(boolean arg) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean result;
            try {
               data.writeInterfaceToken("android.os.ISMARTNetworkService");
               data.writeInt(arg ? 1 : 0);
               if(!this.mRemote.transact(3, data, reply, 0) && ISMARTNetworkService.Stub.getDefaultImpl() != null) {
                  // The parameter is reused to hold the fallback's result.
                  arg = ISMARTNetworkService.Stub.getDefaultImpl().hasEthernetLink(arg);
                  return arg;
               }

               reply.readException();
               if(reply.readInt() != 0) {
                  arg = true;
               } else {
                  arg = false;
               }

               result = arg;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public void updateEthernetLinkStatus() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.os.ISMARTNetworkService");
               if(!this.mRemote.transact(4, data, reply, 0) && ISMARTNetworkService.Stub.getDefaultImpl() != null) {
                  ISMARTNetworkService.Stub.getDefaultImpl().updateEthernetLinkStatus();
                  return;
               }

               // There is no value to read; this only surfaces an exception that the service
               // recorded in the reply.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }

   /**
    * A do-nothing implementation that returns null or false and has no binder, suitable for
    * passing to setDefaultImpl.
    */
   class Default implements ISMARTNetworkService {
      public IBinder asBinder() {
         return null;
      }

      public String getBSqExternalEthernetInterface() throws RemoteException {
         return null;
      }

      public String getEthernetInterface(boolean arg) throws RemoteException {
         return null;
      }

      public boolean hasEthernetLink(boolean arg) throws RemoteException {
         return false;
      }

      public void updateEthernetLinkStatus() throws RemoteException {
      }
   }
}
