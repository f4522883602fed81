// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcTagInfoState: what a read found on a tag.
package com.norletor.commonframework.nfc.api;

public enum NfcTagInfoState {
    Valid, Blank, Invalid, Interrupted
}
