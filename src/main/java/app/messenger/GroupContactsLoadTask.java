/*
 * Loads the contacts of one chat group in the background and then merges them into the panel in
 * the Swing update. run fills the private contacts list that runSwingUpdate walks, so run must
 * complete first. In refresh mode new entries join the active contacts, with a notification when
 * needed; otherwise entries are indexed by user ID, mappings are applied and the group's tree node
 * is rebuilt, reloaded and expanded. The panel's progress is marked done at the end even when the
 * update fails.
 */
package app.messenger;

import app.im.ChatGroup;
import app.im.SortEntry;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.BackgroundTask;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contact list loader.
 *
 */
class GroupContactsLoadTask implements BackgroundTask
{
    /** Chat group of interest */
    final ChatGroup service;
    /** Group ID of interest */
    final int groupId;
    /** Contact refresh flag */
    final boolean refresh;
    /** Parent node of interest */
    final ContactTreeNode context;
    /** Chat mode flag */
    final int mode;
    /** Parent display pane */
    final AppController panel;
    /** List of contacts to display */
    private ArrayList contacts;

    GroupContactsLoadTask(final AppController appPanel, final ChatGroup activeService,
                         final int activeGroupID, final boolean refreshContacts, final int chatMode,
                         final ContactTreeNode activeNode)
    {
        panel = appPanel;
        service = activeService;
        groupId = activeGroupID;
        refresh = refreshContacts;
        mode = chatMode;
        context = activeNode;
    }

    //---------------------------------------------------------------
    // Implementation of the methods defined by BackgroundTask

    public void run()
    {
        // Passes both the panel's settings mode and this task's own chat mode to the loader.
        contacts = service.loadContacts(groupId, refresh,
                                        panel.settings.mode, mode);

        // With chat mode -1 on a full load, the group is cleared after its contacts are fetched.
        if ((mode == -1) && !refresh)
            service.clearGroup(groupId);
    }

    public void runSwingUpdate()
    {
        try {
            final Iterator iterator = contacts.iterator();

            while (iterator.hasNext()) {
                final SortEntry entry = (SortEntry)iterator.next();

                // Entries with no icon set take this chat group as theirs.
                if (entry.getItem().getIconSet() == null)
                    entry.getItem().setIconSet(service);

                synchronized (panel.contactMap) {
                    if (refresh) {
                        // Contacts already active are skipped, so a repeated refresh neither adds
                        // nor notifies twice.
                        if (!panel.activeContacts.contains(entry.getItem())) {
                            panel.activeContacts.add(entry.getItem());
                            // Only approval state 1, with notifications not suppressed, opens a
                            // message window, posts a notification and flashes the window.
                            if (entry.getItem().getApprovalState() ==
                                                              1 && !panel.settings.suppressNotifications) {
                                final LoginDialog msgWin =
                                        AppController.createMessageForContact(panel, entry.getItem());
                                msgWin.show();
                                panel.notifier.showNotification(NotificationType.NEWMESSAGE,
                                                      entry.getItem().getPreferredName(), null, null, msgWin, null);
                                panel.host.getDesktopExtensions().flashWindow(null);
                            }
                        }
                    } else {
                        panel.contactMap.put(entry.getItem().getUserId(), entry.getItem());
                    }
                }
            }

            // Mappings are applied before refreshNode, so the rebuilt node and reloaded tree show
            // the mapped entries.
            if (!refresh) {
                panel.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
                ChatGroup.applyMappings(contacts, panel.mappings);
                service.refreshNode(context, contacts);
                panel.treeModel.reload(context);
                panel.expandNode(context);
            }
        } catch (final Throwable t) {
            // Any failure is caught and logged so the progress flag below is still set.
            UVCLogger.logException(t, null, true);
        }

        panel.progress.setDone(true);
    }
}
