// Stand-in for the board OS's AIDL interface android.os.ISMARTPersonalizationService (system service "SMARTPersonalizationService"); in-process binders only.
package android.os;

public interface ISMARTPersonalizationService extends IInterface {
    boolean needLogout() throws RemoteException;

    int logout() throws RemoteException;

    Bundle getUserOptions() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTPersonalizationService {
        private static final String DESCRIPTOR = "android.os.ISMARTPersonalizationService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here; AIDL-generated stubs wrap it in a proxy.
         */
        public static ISMARTPersonalizationService asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTPersonalizationService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
