// Stand-in for the board's com.norletor.commonframework.nfc.NfcTagInfoSerializer: the byte layout of NfcTagInfo on a tag.
// Layout (little-endian): [0] data version, [1] user flags, [2..3] hardware flags, [4..5] total length, [6] user id length,
// [7] key length, [8..11] CRC32 of everything but itself and the counter, [12..27] counter, [28..43] key id,
// then the user id (UTF-8) and the key. The length and counter places are the ones SmartAndroidNfcManager reads and writes.
package com.norletor.commonframework.nfc;

import com.norletor.commonframework.nfc.api.NfcTagInfo;
import com.norletor.commonframework.nfc.api.NfcTagInfoFlags;
import com.norletor.commonframework.nfc.api.NfcTagInfoState;
import com.norletor.commonframework.nfc.api.NfcUserId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

public final class NfcTagInfoSerializer {
    /** The newest data version this layout reads. */
    static final int VERSION = 1;
    static final int COUNTER = 12;
    private static final int HEADER = 44;

    private NfcTagInfoSerializer() {}

    public static byte[] UUIDToBytes(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    private static UUID bytesToUUID(ByteBuffer buffer) {
        return new UUID(buffer.order(ByteOrder.BIG_ENDIAN).getLong(), buffer.getLong());
    }

    public static byte[] toByteArray(NfcTagInfo info) {
        byte[] user = info.getUserId().getString().getBytes(StandardCharsets.UTF_8);
        byte[] key = info.getKey();
        if (user.length > 255 || key.length > 255) throw new IllegalArgumentException("user id or key too long");
        ByteBuffer out = ByteBuffer.allocate(HEADER + user.length + key.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) info.getVersion()).put((byte) info.getFlags().getUserFlags())
                .putShort((short) info.getFlags().getHardwareFlags()).putShort((short) out.capacity())
                .put((byte) user.length).put((byte) key.length).putInt(0)
                .put(UUIDToBytes(info.getCounter())).put(UUIDToBytes(info.getKeyId())).put(user).put(key);
        byte[] bytes = out.array();
        ByteBuffer.wrap(bytes, 8, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(checksum(bytes));
        return bytes;
    }

    /** Reads the bytes from a tag; bytes past the stored length (block padding) are ignored. Throws on bad data. */
    public static NfcTagInfo fromByteArray(byte[] bytes) {
        if (bytes.length < HEADER) throw new IllegalArgumentException("too short for tag data");
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int version = in.get() & 0xff;
        if (version > VERSION) return NfcTagInfo.createUnreadable(NfcTagInfoState.Invalid, version);
        int userFlags = in.get() & 0xff;
        int hardwareFlags = in.getShort() & 0xffff;
        int length = in.getShort() & 0xffff;
        int userLength = in.get() & 0xff;
        int keyLength = in.get() & 0xff;
        int crc = in.getInt();
        if (length != HEADER + userLength + keyLength || length > bytes.length) {
            throw new IllegalArgumentException("bad tag data length");
        }
        byte[] data = Arrays.copyOf(bytes, length);
        if (crc != checksum(data)) throw new IllegalArgumentException("tag data checksum mismatch");
        UUID counter = bytesToUUID(in);
        UUID keyId = bytesToUUID(in);
        byte[] user = new byte[userLength];
        byte[] key = new byte[keyLength];
        in.get(user).get(key);
        return NfcTagInfo.create(NfcTagInfoFlags.create(userFlags, hardwareFlags), version, counter,
                NfcUserId.create(new String(user, StandardCharsets.UTF_8)), keyId, key);
    }

    // The counter is left out: readers rewrite it in place without touching the rest.
    private static int checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, 8);
        crc.update(data, COUNTER + 16, data.length - COUNTER - 16);
        return (int) crc.getValue();
    }
}
