// Stand-in for the board OS's AIDL interface android.os.ISMARTOverlayWindowHolder: a token an app registers with the input filter while it shows overlays.
package android.os;

public interface ISMARTOverlayWindowHolder extends IInterface {
    abstract class Stub extends Binder implements ISMARTOverlayWindowHolder {
        private static final String DESCRIPTOR = "android.os.ISMARTOverlayWindowHolder";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
