/*
 * Runs a server-side query and turns each returned row into a group-style Contact added to the
 * panel's shared contacts list. The whole query, from setup to close, runs while holding the lock
 * on that list, so other code locking the list waits until every row has been added.
 */
package app.messenger;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.UVCLogger;

/**
 * Loads the user settings.
 */
class ContactSettingsLoader implements Runnable
{
    /** Enclosing context */
    final ContactListLoadTask context;

    /** Constructor. */
    ContactSettingsLoader(final ContactListLoadTask enclosingContext)
    {
        context = enclosingContext;
    }

    //-----------------------------------------------------------------
    // Implementation of the Runnable interface.

    public void run()
    {
        synchronized (context.panel.contacts) {
            // Execute server-side procedure to get the contact settings
            final RemoteProcedureInterface proc = context.panel.session.getRemoteProcedure(
                                                 "GV_SelectUserPublicIMChatContactSettings_320", 2, null);
            proc.setParamValue(0, (short) 0);
            proc.setParamValue(1, 0);
            proc.executeQuery(false);

            while (proc.moveNext()) {
                try {
                    proc.getLong(0);
                    final short groupId = proc.getShort(1);
                    final String groupName = proc.getString(2);
                    final String groupDescription = proc.getString(3);
                    final short groupFlags = proc.getShort(4);

                    // Only the group ID, name, description and flags come from the row; every
                    // other Contact field is zero, empty or null.
                    context.panel.contacts.add(new Contact(0, 0, "", groupName,
                                                                groupDescription, groupFlags, 0, 0, 0, 0, 0, 0,
                                                                0, 0, 0, groupId, 0, null));
                } catch (final Throwable t) {
                    // A row that fails to read is logged and skipped, so the remaining rows are
                    // still processed.
                    UVCLogger.logException(t, "GV_SelectUserPublicIMChatContactSettings: " + t, false);
                }
            }
            // Closed after the last row while the lock on the contacts list is still held.
            proc.close();
        }
    }
}
