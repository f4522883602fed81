// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcOperationStatus: outcome of a tag write or counter update.
package com.norletor.commonframework.nfc.api;

public enum NfcOperationStatus {
    OK, Timeout, Busy, AnotherCard, ValidationError, UnsupportedCard, Interrupted, HardwareError, InvalidData
}
