// Stand-in for the board OS's AIDL interface android.os.ISMARTInputFilter (system service "SMARTInputFilter"): no-touch regions and overlay windows; in-process binders only.
package android.os;

import com.norletor.commonframework.input.NoTouchRegion;
import com.norletor.commonframework.input.NoTouchRegionHandle;

public interface ISMARTInputFilter extends IInterface {
    NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName) throws RemoteException;

    void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region) throws RemoteException;

    void removeNoTouchRegion(NoTouchRegionHandle handle) throws RemoteException;

    void registerOverlayWindowHolder(ISMARTOverlayWindowHolder holder) throws RemoteException;

    void unregisterOverlayWindowHolder(ISMARTOverlayWindowHolder holder) throws RemoteException;

    void addOverlay(IBinder windowToken) throws RemoteException;

    void removeOverlay(IBinder windowToken) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTInputFilter {
        private static final String DESCRIPTOR = "android.os.ISMARTInputFilter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here; AIDL-generated stubs wrap it in a proxy.
         */
        public static ISMARTInputFilter asInterface(IBinder binder) {
            return binder == null ? null : (ISMARTInputFilter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
