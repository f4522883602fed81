// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcTagInfoFlags: the user flags (tap mode) and hardware flags stored on a tag.
package com.norletor.commonframework.nfc.api;

public final class NfcTagInfoFlags {
    private final int userFlags;
    private final int hardwareFlags;

    private NfcTagInfoFlags(int userFlags, int hardwareFlags) {
        this.userFlags = userFlags;
        this.hardwareFlags = hardwareFlags;
    }

    public static NfcTagInfoFlags create(int userFlags, int hardwareFlags) {
        return new NfcTagInfoFlags(userFlags, hardwareFlags);
    }

    public int getUserFlags() {
        return userFlags;
    }

    public int getHardwareFlags() {
        return hardwareFlags;
    }
}
