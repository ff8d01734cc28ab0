/*
 * Copies the advanced-search button's selected state into the controller whenever that button's
 * item state changes.
 */
package app.messenger.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionToggleListener implements ItemListener
  {
    final MessengerMenuBuilder owner;

    SelectionToggleListener(MessengerMenuBuilder _owner)
    {
      this.owner = _owner;
    }

    public void itemStateChanged(ItemEvent e)
    {
      owner.controller.setAdvancedSearch(
          owner.advancedSearchButton.isSelected());
    }
  }
