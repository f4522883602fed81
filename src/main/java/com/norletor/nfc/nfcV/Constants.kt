/*
 * Defines one internal timeout value for RFID read and write operations.
 */
package com.norletor.nfc.nfcV

internal const val RW_RFID_OPERATION_TIMEOUT = 30000
