// Stand-in for the board OS's AIDL interface android.os.ISMARTIOControlBSqService (system service "SMARTIOControlBSqService"); in-process binders only.
package android.os;

public interface ISMARTIOControlBSqService extends IInterface {
    /** mode is a com.norletor.commonframework.HomeButtonMode value. */
    void setHomeButtonMode(int mode, String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTIOControlBSqService {
        private static final String DESCRIPTOR = "android.os.ISMARTIOControlBSqService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here; AIDL-generated stubs wrap it in a proxy.
         */
        public static ISMARTIOControlBSqService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTIOControlBSqService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
