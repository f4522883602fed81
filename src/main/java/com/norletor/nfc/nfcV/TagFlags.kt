/*
 * Bit-mask helpers that test the response error bit and set request flag bits. They also split a
 * byte into a low 3-bit record id and a high 5-bit checksum.
 */
package com.norletor.nfc.nfcV

import kotlin.experimental.and
import kotlin.experimental.or

private const val maskErrorFlag = 0x01.toByte()
private const val maskRecId = 0x07.toByte()
private const val maskDataRateFlag = 0x02.toByte()
private const val maskAddressFlag = 0x20.toByte()
private const val maskCrcCheckSum = 0xF8.toByte()


fun hasErrorFlag(flags: Byte): Boolean = (flags and maskErrorFlag) > 0
fun getRecId(value: Byte): Byte = value and maskRecId
/**
 * Takes the top five bits, shifted as unsigned, so 0xF9 gives 31 rather than a negative value.
 */
fun getCheckSum(value: Byte): Byte = ((value and maskCrcCheckSum).toUByte().toUInt() shr 3).toByte()
fun setHighDataRate(flags: Byte): Byte = flags or maskDataRateFlag
fun setAddressFlag(flags: Byte): Byte = flags or maskAddressFlag
