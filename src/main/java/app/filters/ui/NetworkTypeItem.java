/*
 * Combo-box entry for one IM network type, shown with a localized label for types 1 to 4.
 */
package app.filters.ui;

import com.uvc.utils.LocaleUtils;

class NetworkTypeItem
{
   int type;
   String label;

   NetworkTypeItem(int type)
   {
      super();

      this.type = type;
      // Types outside 1 to 4 keep a null label, which toString then returns.
      if (type == 1)
      {
         label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "MSN_Network");
      }
      else if (type == 2)
      {
         label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AIM_Network");
      }
      else if (type == 3)
      {
         label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Jabber/XMPP");
      }
      else if (type == 4)
      {
         label = LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Google_Talk_Network");
      }
   }

   public String toString()
   {
      return label;
   }

   public boolean equals(Object o)
   {
      if (!(o instanceof NetworkTypeItem))
      {
         return false;
      }

      // Equality depends only on type, so a freshly built item matches the entry already in the
      // combo box, as setValues relies on.
      return type == ((NetworkTypeItem) o).type;
   }
}
