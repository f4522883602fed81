// Stand-in for the maker's panel-graphic library com.norletor.lib.PanelGraphic.BoardModel: board models by number (PanelDetector.getCurrentBoardModel); UNKNOWN for any other number.
package com.norletor.lib.PanelGraphic;

public enum BoardModel {
    B6055, B6055_V2, B6065, B6065_V2, B6075, BSQ7075, BSQ7086, UNKNOWN;

    public int toInteger() {
        return this == UNKNOWN ? -1 : ordinal();
    }

    public static BoardModel fromInteger(int value) {
        return value >= 0 && value < UNKNOWN.ordinal() ? values()[value] : UNKNOWN;
    }
}
