// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcUserId: the account id stored on a tag.
package com.norletor.commonframework.nfc.api;

public final class NfcUserId {
    private final String string;

    private NfcUserId(String string) {
        this.string = string;
    }

    public static NfcUserId create(String string) {
        return new NfcUserId(string);
    }

    public String getString() {
        return string;
    }
}
