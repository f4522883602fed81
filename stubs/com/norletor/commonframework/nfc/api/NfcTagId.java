// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcTagId: a tag's UID as a number.
package com.norletor.commonframework.nfc.api;

public final class NfcTagId {
    private final long value;

    public NfcTagId(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NfcTagId && ((NfcTagId) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return "NfcTagId(" + Long.toHexString(value) + ")";
    }
}
