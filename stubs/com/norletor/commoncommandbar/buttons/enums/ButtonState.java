// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.buttons.enums.ButtonState: a command-bar button's state.
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonState {
    BUTTON_STATE_NORMAL, BUTTON_STATE_TOGGLED
}
