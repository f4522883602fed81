/*
 * Shifts via UInt and truncates to 8 bits, so 0x90 shl 1 gives 0x20.
 */
package com.norletor.nfc

infix fun UByte.shl(bitCount: Int): UByte = this.toUInt().shl(bitCount).toUByte()
infix fun UByte.shr(bitCount: Int): UByte = this.toUInt().shr(bitCount).toUByte()
