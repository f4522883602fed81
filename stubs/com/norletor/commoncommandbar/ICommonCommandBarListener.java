// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.ICommonCommandBarListener: hears presses of command-bar buttons.
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;

public interface ICommonCommandBarListener {
    void onButtonClicked(ClickedEvent event);

    /** A press of a button, with the state the button had. */
    final class ClickedEvent {
        private final String buttonId;
        private final ButtonState state;

        public ClickedEvent(String buttonId, ButtonState state) {
            this.buttonId = buttonId;
            this.state = state;
        }

        public String getButtonId() {
            return buttonId;
        }

        public ButtonState getState() {
            return state;
        }
    }
}
