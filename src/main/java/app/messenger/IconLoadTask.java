package app.messenger;

import com.uvc.ui.icon.BadgeIcon;
import com.uvc.ui.icon.BadgePosition;
import com.uvc.ui.image.IconScaler;

import app.messenger.ui.ContactImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Builds an avatar from the loaded image data, badges it with the current status icon, stores it
 * as the contact's cached icon and then runs callback.
 */
class IconLoadTask
  implements Runnable
{
  final ContactImage iconKey;
  final Runnable callback;
  final Contact contact;

  IconLoadTask(Contact contact, ContactImage iconKey, Runnable callback)
  {
    this.contact = contact;
    this.iconKey = iconKey;
    this.callback = callback;
  }

  public void run()
  {
    // The avatar as the loader framed it: the picture, or the default one when there is none.
    Icon scaledIcon = new ImageIcon(IconScaler.toBufferedImage(iconKey.icon));
    // overlay the status icon unless the contact is shown as offline
    if ((contact.getCurrentIcon() != Contact.OFFLINE_ICON) || (contact.getStatus() == 5))
    {
      BadgeIcon badgeIcon = new BadgeIcon(scaledIcon, scaledIcon.getIconWidth(), scaledIcon.getIconHeight(), 0, BadgePosition.CORNER, 2, 2);
      badgeIcon.setBadge(contact.getCurrentIcon());
      scaledIcon = badgeIcon;
    }
    contact.cachedIcon = scaledIcon;
    callback.run();
  }
}
