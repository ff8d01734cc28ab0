/*
 * Forwards focus-lost events to the static AccountSelection.handleFocusLost, passing along the
 * owning AccountSelection.
 */
package app.filters.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLossListener extends FocusAdapter {

    final AccountSelection owner;

    FocusLossListener(final AccountSelection owner) {
        this.owner = owner;
    }

    @Override
    public void focusLost(final FocusEvent event) {
        AccountSelection.handleFocusLost(this.owner, event);
    }
}
