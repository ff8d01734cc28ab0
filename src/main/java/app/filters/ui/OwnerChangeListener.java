/*
 * Forwards Swing change events to the static AccountSelection.handleOwnerChange, together with the
 * AccountSelection it was built for.
 */
package app.filters.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class OwnerChangeListener implements ChangeListener {

    final AccountSelection owner;

    OwnerChangeListener(final AccountSelection owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(final ChangeEvent event) {
        AccountSelection.handleOwnerChange(this.owner, event);
    }
}
