package app.messenger;

import app.im.ChatGroup;
import com.uvc.CompletionCallback;

/**
 * Loads the chat entries, groups and mappings.
 */
class ConnectTask implements Runnable
{
    /** Parent task */
    final ContactListLoadTask context;

    /**
     * Constructor.
     * @param parent parent task
     */
    ConnectTask(final ContactListLoadTask parent)
    {
        context = parent;
    }

    //-------------------------------------------------------------------
    // Implementation of Runnable

    /**
     * Loads the entries; in mode 0 also loads the groups and mappings.
     */

    public void run()
    {
        // The entries must be assigned before the mapping step below, which reads them.
        context.entries = ChatGroup.attach(context.panel.settings.mode == 0 ?
                                           1 : 0,
                                           context.panel.host, context.panel.settings,
                                           0);

        if (context.panel.settings.mode == 0) {
            final CompletionCallback waiter = new CompletionCallback();
            // The mappings load on another thread while the groups load here, so the two requests
            // overlap.
            context.panel.host.getThreadPool().invokeInBackground(new ConnectCompletionTask(this, waiter));
            context.groups = context.panel.loadGroups();
            // This returns after at most 30 seconds, even if the mapping load has not completed.
            waiter.waitFor(30000);  // wait for up to 30 seconds
            ChatGroup.applyMappings(context.entries, context.mappings);
        }

        // The parent is signalled in every mode, but only after all loading here has run.
        context.waiter.setDone(true);
    }
}
