package com.norletor.smartsignin.nfc.services.encryption.ec;

/**
 * Helpers for ECDSA signature encodings.
 */
class ECDSA {

  /**
   * Not instantiable.
   */
  private ECDSA() {
  }

  /**
   * Converts a DER encoded ECDSA signature into the concatenated R || S form.
   *
   * @param derSignature The DER encoded signature
   * @param outputLength Minimum length of the concatenated output
   * @return The concatenated signature
   * @throws Exception If the signature is not in the expected DER format
   */
  public static byte[] transcodeSignatureToConcat(byte[] derSignature, int outputLength)
      throws Exception {
    // 48 is the DER SEQUENCE tag. Eight bytes is the smallest form: sequence header plus two
    // one-byte INTEGERs, each with its own tag and length.
    if (derSignature.length < 8 || derSignature[0] != 48) {
      throw new Exception("Invalid ECDSA signature format");
    }

    int offset = 0;
    // Java bytes are signed. Short-form lengths (1–127) are positive, while 0x81 marks a single
    // following length byte, which shifts the content by one.
    if (derSignature[1] > 0) {
      offset = 2;
    } else if (derSignature[1] == (byte) 0x81) {
      offset = 3;
    } else {
      throw new Exception("Invalid ECDSA signature format");
    }

    byte rLength = derSignature[offset + 1];

    // skip leading zero bytes of R
    int i = rLength;
    for (; (i > 0) && (derSignature[offset + 2 + rLength - i] == 0); i--) {
    }

    byte sLength = derSignature[offset + 2 + rLength + 1];

    // skip leading zero bytes of S
    int j = sLength;
    for (; (j > 0) && (derSignature[offset + 2 + rLength + 2 + sLength - j] == 0); j--) {
    }

    // Each half is sized to the longer stripped integer or outputLength / 2, whichever is
    // larger. For example, 64 gives 32-byte halves.
    int rawLength = Math.max(Math.max(i, j), outputLength / 2);

    // The sequence length must match both the bytes left and the two INTEGER elements, and both
    // element tags must be 2.
    if (((derSignature[offset - 1] & 0xFF) != derSignature.length - offset)
        || ((derSignature[offset - 1] & 0xFF) != 2 + rLength + 2 + sLength)
        || (derSignature[offset] != 2) || (derSignature[offset + 2 + rLength] != 2)) {
      throw new Exception("Invalid ECDSA signature format");
    }

    byte[] concatSignature = new byte[2 * rawLength];
    // Values are right-aligned in their half, leaving leading zero padding. For example, rawLength
    // 32 with i = 31 places R at index 1.
    System.arraycopy(derSignature, offset + rLength + 2 - i, concatSignature, rawLength - i, i);
    System.arraycopy(derSignature, offset + 2 + rLength + 2 + sLength - j, concatSignature,
        2 * rawLength - j,
        j);

    return concatSignature;
  }

}
