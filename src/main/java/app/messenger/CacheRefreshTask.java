package app.messenger;

import com.uvc.module.ModuleUtils;
import com.uvc.utils.NumberUtils;

/**
 * Applies one server change event. Some event codes reload settings tables first, then every cache
 * whose mask flag is '1' is refreshed.
 */
class CacheRefreshTask implements Runnable {
   final String[] params;
   final int eventCode;
   final int requestId;
   final AppController panel;
   private String[] arguments;

   CacheRefreshTask(AppController panel, String[] params, int eventCode, int requestId) {
      this.panel = panel;
      this.params = params;
      this.eventCode = eventCode;
      this.requestId = requestId;
      this.arguments = this.params;
   }

   public void run() {
      // Null params become an empty array so the length checks below hold.
      if(this.arguments == null) {
         this.arguments = new String[0];
      }

      if(this.eventCode == 100) {
         this.panel.settings.selectTable(-1);
         this.panel.settings.reload();
      } else if(this.eventCode == 31 || this.eventCode == 30 || this.eventCode == 33 || this.eventCode == 34 || this.eventCode == 35 || this.eventCode == 36 || this.eventCode == 37) {
         if(this.panel.client.isLocalCachingEnabled()) {
            this.panel.client.getLocalDatabaseManager().getTableManager().setTablesDirty(this.panel.client.getUserIDCode(), new String[]{"User_ChatContactPermissions", "Groups", "GroupPermissions"});
         }

         int tableRef = ModuleUtils.getTableRefFromAccountManagementFolderTableRef(this.eventCode);
         this.panel.settings.selectTable(tableRef);
         this.panel.settings.reload();
      } else if(this.eventCode == 16) {
         int itemIndex = -1;
         String itemKey = null;
         // Requires the first argument to have at least two characters and at least three
         // arguments. The key is used only when there are more than five.
         if(this.arguments.length > 0 && this.arguments[0].charAt(1) >= '3') {
            itemIndex = NumberUtils.parseInt(this.arguments[2], 0);
            if(this.arguments.length > 5) {
               itemKey = this.arguments[4];
            }
         }

         if(itemKey != null) {
            this.panel.settings.updateItem(itemIndex, itemKey, true, false);
         } else {
            this.panel.settings.updateItemByCode(itemIndex, this.requestId, true, false);
         }
      }

      // one flag per cache; event 100 may carry its own mask
      String cacheFlags = "1111111111";
      // Only event 100 with at least five arguments supplies its own mask. That mask needs at
      // least seven characters, since position 6 is read.
      if(this.eventCode == 100 && this.arguments.length > 4) {
         cacheFlags = this.arguments[4];
      }

      // 49 is '1'. Positions 4 and 5 are not read here. mainCache is refreshed without a null
      // check.
      if(cacheFlags.charAt(0) == 49 && this.panel.contactCache != null) {
         this.panel.contactCache.refreshCache(this.eventCode, this.requestId, this.arguments);
      }

      if(cacheFlags.charAt(1) == 49 && this.panel.groupCache != null) {
         this.panel.groupCache.refreshCache(this.eventCode, this.requestId, this.arguments);
      }

      if(cacheFlags.charAt(2) == 49 && this.panel.permissionCache != null) {
         this.panel.permissionCache.refreshCache(this.eventCode, this.requestId, this.arguments);
      }

      if(cacheFlags.charAt(3) == 49 && this.panel.profileCache != null) {
         this.panel.profileCache.refreshCache(this.eventCode, this.requestId, this.arguments);
      }

      if(cacheFlags.charAt(6) == 49) {
         this.panel.mainCache.refreshCache(this.eventCode, this.requestId, this.arguments);
      }

      // Extra listeners get every event regardless of the mask, and null slots are skipped.
      if(this.panel.cacheListeners != null) {
         for(int i = 0; i < this.panel.cacheListeners.length; ++i) {
            if(this.panel.cacheListeners[i] != null) {
               this.panel.cacheListeners[i].refreshCache(this.eventCode, this.requestId, this.arguments);
            }
         }
      }

   }
}
