// Stand-in for the board's com.norletor.commonframework.nfc.api.NfcTagReaderId: the reader a tag was read on.
package com.norletor.commonframework.nfc.api;

public enum NfcTagReaderId {
    PenTray
}
