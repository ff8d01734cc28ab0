/*
 * Before the search-scope menu opens, selects its first item for plain search or its second for
 * full-text search, following the controller's flag.
 */
package app.messenger.ui;

import com.uvc.ui.RadioMenuItem;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ViewModeMenuListener implements PopupMenuListener
  {
    final MessengerMenuBuilder owner;


    ViewModeMenuListener(MessengerMenuBuilder _owner)
    {
      this.owner = _owner;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
    {
      ((RadioMenuItem)owner.searchScopeMenu.getComponent(0)).setSelected(
          !owner.controller.fullTextSearch);
      ((RadioMenuItem)owner.searchScopeMenu.getComponent(1)).setSelected(
          owner.controller.fullTextSearch);

      // Full-text search can be chosen only with local caching on, a database that supports
      // full-text search, and the current user being the account's owner.
      owner.searchScopeMenu.getComponent(1).setEnabled(
          owner.account.isLocalCachingEnabled()&&
          owner.account.getLocalDatabaseManager().isFullTextEngineSupported()&&
          owner.controller.getCurrentUser().getUserCode()==
            owner.account.getUserIDCode());
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent evt)
    {
    }

    public void popupMenuCanceled(PopupMenuEvent evt)
    {
    }
  }
