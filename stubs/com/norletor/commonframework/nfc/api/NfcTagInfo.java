// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcTagInfo: what a sign-in tag holds (flags, data version, counter, user, key id, encrypted key), or the state of a tag without it.
package com.norletor.commonframework.nfc.api;

import java.util.UUID;

public final class NfcTagInfo {
    private final NfcTagInfoState state;
    private final NfcTagInfoFlags flags;
    private final int version;
    private final UUID counter;
    private final NfcUserId userId;
    private final UUID keyId;
    private final byte[] key;

    private NfcTagInfo(NfcTagInfoState state, NfcTagInfoFlags flags, int version, UUID counter, NfcUserId userId,
                       UUID keyId, byte[] key) {
        this.state = state;
        this.flags = flags;
        this.version = version;
        this.counter = counter;
        this.userId = userId;
        this.keyId = keyId;
        this.key = key;
    }

    public static NfcTagInfo create(NfcTagInfoState state) {
        return createUnreadable(state, 0);
    }

    /** A tag whose data could not be read, keeping the data version it names. */
    public static NfcTagInfo createUnreadable(NfcTagInfoState state, int version) {
        return new NfcTagInfo(state, null, version, null, null, null, null);
    }

    public static NfcTagInfo create(NfcTagInfoFlags flags, int version, UUID counter, NfcUserId userId, UUID keyId,
                                    byte[] key) {
        return new NfcTagInfo(NfcTagInfoState.Valid, flags, version, counter, userId, keyId, key.clone());
    }

    public NfcTagInfoState getState() {
        return state;
    }

    public NfcTagInfoFlags getFlags() {
        return flags;
    }

    public int getVersion() {
        return version;
    }

    public UUID getCounter() {
        return counter;
    }

    public NfcUserId getUserId() {
        return userId;
    }

    public UUID getKeyId() {
        return keyId;
    }

    public byte[] getKey() {
        return key == null ? null : key.clone();
    }
}
