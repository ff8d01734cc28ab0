/*
 * Detail entry for a contact. Entries of type CONTACTNAME print as their bare name and are
 * labelled with the localized "Name:" plus a space, while every other type falls back to the base
 * ContactEntry formatting and label.
 */
package app.messenger;

import com.uvc.data.ContactInfoNodeData;
import com.uvc.utils.LocaleUtils;

import contacts.ContactEntry;

public class ContactNameEntry extends ContactEntry
  implements Comparable
{
  ContactNameEntry(ContactInfoNodeData.ContactInfoNodeType entryType, Object value)
  {
    super(entryType, value);
  }

  @Override
  public Object clone()
  {
    return new ContactNameEntry(entryType, value);
  }

  @Override
  public String toString()
  {
    if (entryType == ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME)
    {
      return getName();
    }
    return format(false, true);
  }

  @Override
  public String getLabel()
  {
    if (entryType == ContactInfoNodeData.ContactInfoNodeType.CONTACTNAME)
    {
      return new StringBuilder().append(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Name:")).append(' ').toString();
    }
    return super.getLabel();
  }
}
