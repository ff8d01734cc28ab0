/*
 * Tree node that renders one Contact, passing the text, icon and font to the Contact's status
 * while holding a per-node colour. The static iconProvider must be assigned before a default-icon
 * group contact is drawn.
 */
package app.messenger;

import com.uvc.gui.tree.StyledTreeNode;
import com.uvc.utils.LocaleUtils;

import app.im.ChatGroup;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

public final class ContactTreeNode extends StyledTreeNode
{
  private Color nodeColor;
  static BuddyTree iconProvider;

  public ContactTreeNode(Contact userObject, Color nodeColor)
  {
    super(userObject);
    setNodeColor(nodeColor);
  }

  public Icon getNodeIcon()
  {
    Contact contact = (Contact)getUserObject();
    // Under default icons, group contacts take their icon from the shared BuddyTree; all others
    // use the contact's status icon.
    if ((Contact.useDefaultIcons) && ((contact.getIconSet() instanceof ChatGroup)))
    {
      return iconProvider.getContactIcon(this, true);
    }
    return contact.getCurrentIcon();
  }

  public Font getNodeFont()
  {
    Contact contact = (Contact)getUserObject();
    Font font = null;
    // Online contacts that are not blocked, custom ones and hidden ones get the static fonts;
    // every other case returns null.
    if (contact.getStatus() == 0)
    {
      if (!contact.isBlocked())
      {
        font = Contact.onlineFont;
      }
    }
    else if (contact.getStatus() == 5)
    {
      font = Contact.customFont;
    }
    else if (contact.getStatus() == 6)
    {
      font = Contact.hiddenFont;
    }
    return font;
  }

  void setNodeColor(Color nodeColor)
  {
    this.nodeColor = nodeColor;
  }

  public Color getNodeColor()
  {
    return nodeColor;
  }

  @Override
  public String toString()
  {
    Contact contact = (Contact)getUserObject();
    String displayText = contact.toString();
    if ((contact.getStatus() == 5) && (contact.getStatusCode() == 51))
    {
      // The colour test uses reference equality, so only the Color.red constant itself selects
      // "(Disconnected)".
      if (nodeColor == Color.red)
      {
        displayText = new StringBuilder().append(displayText).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Disconnected)")).toString();
      }
      else
      {
        displayText = new StringBuilder().append(displayText).append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "(Connecting)")).toString();
      }
    }
    return displayText;
  }

  public Icon getDisplayIcon()
  {
    return getNodeIcon();
  }

  public String getRendererText(JTree tree, boolean isSelected)
  {
    return toString();
  }
}
