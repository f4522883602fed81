package com.norletor.nfc

/**
 * @param pu8Data Bytes for calculation.
 * @param coverageLen Length, how many bytes to take to calculation.
 *
 * @return CRC5 value.
 */
fun calcCrc5(pu8Data: UByteArray, coverageLen: UByte): UByte {
  var i: UShort = 0u
  // 9 shl 3 is 0x48: the 5-bit value lives in the top bits so the 8-bit shift drops overflow, and
  // the final shr 3 restores it.
  var crc: UByte = 9u.toUByte() shl 3
  val poly: UByte = 9u.toUByte() shl 3
  var len = coverageLen

  // coverageLen must not exceed the array size.
  while (len-- > 0u) {
      // mask keeps all 8 data bits
      crc = crc xor (pu8Data[i.toInt()] and (0xFFu.toUByte() shl (8u - 8u).toInt()))
      ++i
      for (j in 0..7) {
          if ((crc and 0x80u) != 0u.toUByte()) {
              crc = (crc shl 1) xor poly
          } else {
              crc = crc shl 1
          }
      }
  }

  return crc shr 3
}
