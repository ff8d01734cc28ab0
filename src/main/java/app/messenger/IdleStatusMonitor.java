package app.messenger;

import app.im.AbstractIMClient;
import app.im.ChatGroup;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.BackgroundTask;
import core.codec.BinaryWriter;
import protocol.MessageBuffer;

import java.awt.Color;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.concurrent.ScheduledFuture;

/**
 * Displays the idle status.
 */
class IdleStatusMonitor implements BackgroundTask
{
    /** Enclosing application window */
    final AppController owner;

    /** Timer associated with this task. */
    private ScheduledFuture timerTask;

    /** Flag to update the idle statuses */
    private boolean idleWarning;
    /** Flag to refresh statuses */
    private boolean needsRefresh;
    /** Flag to load the list again */
    private boolean needsReload;
    /** Timer ticks counted while disconnected */
    private int idleCount;
    /** Last prompt time (msec) */
    private long lastPromptTime;

    /**
     * Constructor.
     * 
     * @param parent parent window
     */
    IdleStatusMonitor(final AppController parent)
    {
        owner = parent;

        lastPromptTime = 0;
        idleCount = 0;
        needsRefresh = false;
        idleWarning = false;

        // The timer starts as soon as the object is built; stopTimer is the only way shown to end
        // it.
        timerTask = owner.host.getThreadPool().scheduleTimer(this, 30000, 2000, true, false);
    }

    /**
     * Shuts off the timer managed by this class.
     */
    void stopTimer()
    {
        // Passing false lets a tick that is already running finish instead of interrupting it.
        timerTask.cancel(false);
    }

    /**
     * Handles the timer event.
     */
    public void run()
    {
        // Both flags are cleared on every tick, so runSwingUpdate acts only on what this tick
        // found.
        idleWarning = false;
        needsRefresh = false;
        needsReload = false;

        if (owner.session.isSignOutInProgress()) {
            // We are logging out.
            return;
        }
        if (owner.session.isWorkingOffline()) {
            // We are offline for this session.
            return;
        }
        if (owner.session.isDisconnected()) {
            // The first tick after a disconnect resets state below; each later disconnected tick
            // is counted here.
            if (!owner.connected) {
                ++idleCount;

                // A reconnect is tried when the count modulo (150 + RETRY_BASE) equals 15. If
                // RETRY_BASE were 0, that would be ticks 15, 165, 315 and so on. If the sum were
                // 15 or less, this would never match.
                if (idleCount % (150 + AppController.RETRY_BASE) == 15 && owner.session.isSignedIn() &&
                    owner.session.getConnection().getState() != 7) {
                    // Retry the connection.
                    owner.session.getConnection().reconnect(false);
                }

                return;
            }
            // This runs once per disconnection, because connected becomes false and later ticks
            // take the counting branch above.
            idleCount = 0;
            owner.connected = false;
            owner.saveUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE);
            owner.pendingDialog = null;
            // Mark the groups as offline in the Swing update.
            needsRefresh = true;
            return;
        }

        // Connected again after a drop: the list is read again in the Swing update.
        needsReload = !owner.connected;
        owner.connected = true;

        if (Calendar.getInstance().getTimeInMillis() - owner.session.getConnection().getLastActivity().getTimeInMillis() >
            BinaryWriter.IDLE_SECONDS * 1000) {
            // A lastPromptTime of 0 means no prompt has been sent yet in this idle period.
            if (lastPromptTime == 0) {
                // Past the limit for the first time: send and remember when.
                owner.session.getConnection().send(100,
                                                     new MessageBuffer(), false);
                lastPromptTime = Calendar.getInstance().getTimeInMillis();
            } else {
                final long lastIdleInterval = Calendar.getInstance().getTimeInMillis() - lastPromptTime;

                // The two-minute check comes before the one-minute check, so past two minutes the
                // capabilities are closed instead of prompted. Between 60 and 120 seconds, a
                // prompt is sent on every tick.
                if (lastIdleInterval > 120000L) {
                    // Two minutes since the first send: reset the
                    // prompt time and close.
                    lastPromptTime = 0;
                    owner.session.getConnection().close(1, false);
                    return;
                }
                if (lastIdleInterval > 60000L) {
                    // Over a minute since the first send: send again.
                    owner.session.getConnection().send(100,
                                                         new MessageBuffer(), false);
                }
            }
        } else if (lastPromptTime != 0) {
            // Back within the limit; reset the prompt time.
            lastPromptTime = 0;
        }
        owner.notifier.checkAlertWindow();

        // The idle flag is set only while connected, with the feature enabled and a non-empty
        // tree.
        if (owner.settings.idleMinutes == 0 || owner.rootNode.isLeaf())
            // The idle status feature is disabled or the contact list is empty.
            return;

        // Let the Swing update check the idle time.
        idleWarning = true;
    }

    /**
     * Executes in the AWT event queue to refresh the status code icons
     * and descriptive text.
     */

    public void runSwingUpdate()
    {
        // Every top-level node backed by a ChatGroup is marked offline: its children are removed,
        // its status is set to 51, and it is coloured red.
        if (needsRefresh) {
            for (final Enumeration groups = owner.rootNode.children(); groups.hasMoreElements(); ) {
                final ContactTreeNode child = (ContactTreeNode)groups.nextElement();
                final Contact contact = (Contact)child.getUserObject();

                if (contact.getIconSet() instanceof ChatGroup) {
                    child.removeAllChildren();
                    contact.getIconSet().setStatus(51, "");
                    child.setNodeColor(Color.red);
                    contact.updateStatus(51, -1);
                    owner.treeModel.reload(child);
                }
            }
        }

        if (needsReload) {
            owner.refreshView(0, 0, true);
        }

        if (idleWarning) {
            // Switch between the idle status and the
            // user's previous status.
            final boolean isIdle = owner.host.getDesktopExtensions().getIdleTime() > 60 *
                             owner.settings.idleMinutes;
            boolean changed = false;

            for (final Enumeration groups = owner.rootNode.children(); groups.hasMoreElements(); ) {
                final ContactTreeNode child = (ContactTreeNode)groups.nextElement();
                final Contact contact = (Contact)child.getUserObject();
                final AbstractIMClient client = contact.getIconSet();

                // Idle switches status 55 to 59, and activity switches 59 back to 55; any other
                // status is left alone.
                if (isIdle && client.getStatusCode() == 55) {
                    client.setStatus(59, "");
                    contact.updateStatus(59, 5);
                    owner.treeModel.nodeChanged(child);
                    changed = true;
                } else if (!isIdle && client.getStatusCode() == 59) {
                    client.setStatus(55, "");
                    contact.updateStatus(55, 5);
                    owner.treeModel.nodeChanged(child);
                    changed = true;
                }
            }

            // Menus are rebuilt only when at least one node's status switched.
            if (changed)
                owner.refreshMenus();
        }
    }
}
