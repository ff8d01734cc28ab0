/*
 * Tracks one group-message session for a contact, using parallel arrays of ids, values and flags
 * sized to the contact count. buildLine serializes the ids or values into a tab-separated line and
 * keeps it, and cancel uses that kept line to tell the group, after it has released the ids
 * through the owning PortAllocator and removed this task from the owner's sessionQueue.
 */
package app.messenger;

import progress.core.Cancellable;
import progress.core.ProgressListener;

import app.im.ChatGroup;
import messenger.dialog.ChatConnection;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

class GroupMessageTask
  implements Cancellable
{
  Contact contact;
  int index;
  ProgressListener listener;
  int[] ids;
  int[] values;
  boolean[] flags;
  ChatConnection connection;
  private String lastText;
  private PortAllocator owner;

  GroupMessageTask(PortAllocator owner, Contact contact, int contactCount, int priority)
  {
    this.owner = owner;
    this.contact = contact;
    index = priority;
    ids = new int[contactCount];
    values = new int[contactCount];
    flags = new boolean[contactCount];
  }

  void setListener(ProgressListener listener)
  {
    this.listener = listener;
  }

  void removeIds()
  {
    for (int i = 0; i < ids.length; i++)
    {
      owner.releasePort(ids[i]);
    }
  }

  /**
   * For example, lineId "L", ids {4, 7} and flag false give "L\t4\t7"; the result is kept for
   * cancel.
   */
  String buildLine(String lineId, boolean flag)
  {
    StringBuilder buffer = new StringBuilder(lineId);
    for (int i = 0; i < ids.length; i++)
    {
      if (flag)
        buffer.append('\t').append(values[i]);
      else
        buffer.append('\t').append(ids[i]);
    }
    lastText = buffer.toString();
    return lastText;
  }

  public void notifyFrame(Frame frame, boolean flag, String str)
  {
    // The dialog update is deferred to the Swing event thread.
    SwingUtilities.invokeLater(new DialogVisibilityTask(this, flag, frame, str));
  }

  public void cancel()
  {
    removeIds();
    for (GroupMessageTask task : (ArrayList<GroupMessageTask>)owner.sessionQueue)
    {
      if (task == this)
      {
        owner.sessionQueue.remove(task);
        ((ChatGroup)contact.getIconSet()).sendCommand("", lastText, false, contact.getUserId(), 73);

        // The loop returns right after the removal, so it does not continue over the list it has
        // just modified.
        return;
      }
    }
  }

  public boolean isConnected()
  {
    if (connection == null)
    {
      return false;
    }
    return connection.isConnected();
  }
}
