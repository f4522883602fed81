// Stand-in for the board OS's android.os.SMARTBuild: the board model and build flags, read from system properties.
package android.os;

import android.util.Log;

public final class SMARTBuild {
    public enum Model {
        AM40, AM50, iQH811, iQV811, iQM995, UNKNOWN;

        public boolean isPlatform995() {
            return this == iQM995;
        }
    }

    /** Model named by the system property ro.norletor.model (UNKNOWN when unset or not a model). */
    public static final Model MODEL = model(SystemProperties.get("ro.norletor.model"));

    private SMARTBuild() {}

    private static Model model(String name) {
        for (Model m : Model.values()) {
            if (m.name().equalsIgnoreCase(name)) return m;
        }
        return Model.UNKNOWN;
    }

    /** The iQH811 variant flagged by ro.norletor.phantom_train. */
    public static boolean isPhantomTrain() {
        return SystemProperties.getBoolean("ro.norletor.phantom_train", false);
    }

    /** Debug logging for a tag follows Android's log.tag.* levels. */
    public static boolean isLogEnabled(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }
}
