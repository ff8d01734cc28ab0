package app.im;

import api.chat.ChatSessionListener;
import app.messenger.NotificationType;
import codec.binary.BinaryWriter;
import com.uvc.codec.ByteCodec;
import com.uvc.gui.DialogUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.util.Calendar;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.MsnSwitchboard;
import net.sf.jml.event.MsnAdapter;
import net.sf.jml.exception.IncorrectPasswordException;
import net.sf.jml.exception.UnknownMessageException;
import net.sf.jml.message.MsnControlMessage;
import net.sf.jml.message.MsnEmailActivityMessage;
import net.sf.jml.message.MsnEmailInitEmailData;
import net.sf.jml.message.MsnEmailInitMessage;
import net.sf.jml.message.MsnEmailNotifyMessage;
import net.sf.jml.message.MsnInstantMessage;
import net.sf.jml.message.MsnSystemMessage;
import net.sf.jml.message.MsnUnknownMessage;
import net.sf.jml.message.p2p.MsnP2PMessage;

/**
 * Handles the MSN messenger events for an MSN client.
 */
class MsnEventListener extends MsnAdapter {

    /**
     * The client's fields are read and written directly from library callback threads, with no
     * locking in this class.
     */
    final MsnClient client;

    MsnEventListener(MsnClient client) {
        this.client = client;
    }

    /**
     * Only an incorrect password clears the connecting flag and shows a dialog. Unknown protocol
     * messages are just logged, and everything else is logged as an exception.
     */
    public void exceptionCaught(MsnMessenger messenger, Throwable t) {
        if (t instanceof IncorrectPasswordException) {
            client.connecting = false;

            DialogUtils
                    .showMessage(client.parentFrame,
                            LocaleUtils
                                    .getString("Resources/Messenger/LocaleInfo",
                                            "Incorrect_logon_name_or_password_for_MSN_Login.")
                                    + " - " + client.getAccountId(),
                            LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Login_failed"), 0);

        } else if (t instanceof UnknownMessageException) {
            UVCLogger.log(t.toString());
        } else {
            UVCLogger.logException(t, null, true);
        }
    }

    /**
     * loggingOut marks a logout the client asked for. Only an unexpected drop reports status 51,
     * the offline icon code, and may reconnect. The flag is cleared at the end so the next drop
     * counts as unexpected.
     */
    public void logout(MsnMessenger messenger) {
        client.ready = false;
        client.connecting = false;
        if (!client.loggingOut) {
            UVCLogger.log("MSN logoutNotify...");
            client.setStatus(51, "");
            SwingUtilities.invokeLater(new StatusUpdateTask(MsnEventListener.this));

            // Reconnect at most once every two minutes.
            if (Calendar.getInstance().getTimeInMillis() - client.lastUpdateTime > 120000) {
                UVCLogger.log("Attempting to reconnect to MSN.");
                // The timestamp is set before reconnecting, so a second drop within 120000 ms (two
                // minutes) skips the reconnect.
                client.lastUpdateTime = Calendar.getInstance().getTimeInMillis();
                client.login(30000);
            }
        }
        client.loggingOut = false;
    }

    public void loginCompleted(MsnMessenger messenger) {
        // ready is set before flush runs.
        client.ready = true;
        client.connecting = false;
        client.flush();
    }

    public void contactListInitCompleted(MsnMessenger messenger) {
        SwingUtilities.invokeLater(new ContactListRefreshTask(MsnEventListener.this));
    }

    public void contactStatusChanged(final MsnMessenger messenger, final MsnContact contact) {
        SwingUtilities.invokeLater(new ContactAddTask(MsnEventListener.this, contact));
    }

    public void contactAddCompleted(final MsnMessenger messenger, final MsnContact contact) {
        client.notifyContactsChanged(false, true);
    }

    public void contactRemoveCompleted(final MsnMessenger messenger, final MsnContact contact) {
        client.notifyContactsChanged(false, true);
    }

    public void contactAddedMe(final MsnMessenger messenger, final MsnContact contact) {
        SwingUtilities.invokeLater(new ContactNotifyTask(MsnEventListener.this, contact));
    }

    public void switchboardClosed(MsnSwitchboard switchboard) {
        // Ignore switchboards that never got an id
        if (switchboard.getAttachment() == null) {
            return;
        }

        client.listener.scheduleMessageUpdate(client, 2, switchboard
                .getAttachment().toString(), client.getAccountId(), client.getStatusMessage(), null,
                null);
    }

    public void switchboardStarted(MsnSwitchboard switchboard) {
        // Attaching an id first guarantees that getAttachment below is non-null.
        attachSwitchboardId(switchboard);

        String from = client.getAccountId();
        String context = client.getStatusMessage();

        // An attachment such as "UVCID7:someone" makes the text after the first colon the contact
        // to invite, and also the reported from and context values.
        if (switchboard.getAttachment().toString().startsWith("UVCID")) {
            int pos = switchboard.getAttachment().toString().indexOf(':');
            if (pos != -1) {
                from = switchboard.getAttachment().toString().substring(pos + 1);
                context = from;
                // invite
                switchboard.inviteContact(Email.parseStr(from));
            }
        }
        client.listener.scheduleMessageUpdate(client, 1, switchboard
                .getAttachment().toString(), from, context, null, null);
    }

    public void contactJoinSwitchboard(MsnSwitchboard switchboard, MsnContact contact) {
        attachSwitchboardId(switchboard);

        client.listener.scheduleMessageUpdate(client, 4, switchboard
                .getAttachment().toString(), contact.getEmail().toString(), contact
                .getFriendlyName(), null, null);
    }

    public void contactLeaveSwitchboard(MsnSwitchboard switchboard, MsnContact contact) {
        // This assumes an earlier callback already attached an id, because it is not attached
        // here.
        client.listener.scheduleMessageUpdate(client, 5, switchboard
                .getAttachment().toString(), contact.getEmail().toString(), contact
                .getFriendlyName(), null, null);
    }

    /**
     * Each switchboard has a unique string session id.
     */
    private void attachSwitchboardId(MsnSwitchboard switchboard) {
        if (switchboard.getAttachment() == null) {
            // nextInt(999999) gives ids from 0 to 999998, and nothing here checks them against ids
            // already in use.
            int random = MsnClient.random.nextInt(999999);
            switchboard.setAttachment(Integer.toString(random));
        }
    }

    public void p2pMessageReceived(MsnSwitchboard switchboard, MsnP2PMessage message,
            MsnContact contact) {
        // A null body is treated as empty, so the prefix checks below never see null.
        String body = "";
        if (message.bodyToMessage() != null) {
            body = new String(message.bodyToMessage());
        }

        if (message.getFlag() == 0x02) {
            // ack P2P message
            System.out.println("GOT FLAG_ACK message.");

        } else if (body.startsWith("MSNSLP/1.0 603 Decline")
                || body.startsWith("MSNSLP/1.0 200 OK")) {
            // Newlines are removed and the body is split on carriage returns, giving one header
            // per element. The substring offsets assume one space after each header's colon.
            body = StringUtils.replace(body, "\n", "");

            String[] resp = StringUtils.split(body, '\r');
            String respId = null;
            String contentType = "";
            for (int i = 0; i < resp.length; i++) {
                if (resp[i].startsWith("SessionID:")) {
                    respId = resp[i].substring("SessionID: ".length());

                } else if (resp[i].startsWith("Content-Type:")) {
                    contentType = resp[i].substring("Content-Type: ".length());
                }
            }

            FileTransferInfo ft = null;
            if (respId != null) {
                ft = client.findTransfer(respId);
            }
            if (ft != null) {
                client.sendAck(switchboard, ft, message, false);
                if (body.startsWith("MSNSLP/1.0 603 Decline")) {
                    // the file offer was declined
                    if ("application/x-msnmsgr-sessionreqbody".equals(contentType)) {
                        client.onFileRejected(ft);
                        client.switchboards.remove(ft);
                        ft.cancelled = true;
                    }
                    // other declines are ignored
                    return;
                }
                // An accepted offer gets a status object and a listener event, then its bytes are
                // sent on a new thread.
                client.onFileAccepted(ft);
                ft.setAttachment(new FileTransferStatus(client, ft));
                client.listener.scheduleUpdate(client, AbstractIMClient.EVENT_FILE_TRANSFERRING, ft);
                new Thread(new FileSendTask(this, ft, switchboard)).start();
            }

        } else if (body.startsWith("BYE MSNMSGR:")) {
            // a BYE before all bytes arrived cancels the transfer
            body = StringUtils.replace(body, "\n", "");

            String[] resp = StringUtils.split(body, '\r');
            String respId = null;
            for (int i = 0; i < resp.length; i++) {
                if (resp[i].startsWith("SessionID:")) {
                    respId = resp[i].substring("SessionID: ".length());
                }
            }

            FileTransferInfo ft = null;
            if (respId != null) {
                ft = client.findTransfer(respId);
            }
            if (ft != null) {
                // A BYE after every byte is counted leaves the transfer as it is.
                if (ft.bytesSent < ft.getFileSize()) {
                    ft.cancelled = true;
                }
            }

        } else if (body.startsWith("INVITE MSNMSGR:")) {
            body = StringUtils.replace(body, "\n", "");

            String[] resp = StringUtils.split(body, '\r');
            String msgBranch = null;
            // This defaults to the P2P session id and is replaced by a SessionID header if one is
            // present.
            String appId = Integer.toString(message.getSessionId());
            String callId = null;
            String msnContext = null;
            long size = 0;

            for (int i = 0; i < resp.length; i++) {
                if (resp[i].startsWith("AppID:")) {
                    // In "AppID: 2", index 7 is the first character after "AppID: ", so only AppID
                    // 2 continues. A line shorter than 8 characters throws here.
                    char ch = resp[i].charAt(7);
                    // only file transfers are handled
                    if (ch != '2') {
                        return;
                    }

                } else if (resp[i].startsWith("Via: MSNSLP/1.0/TLP ;branch=")) {
                    msgBranch = resp[i].substring("Via: MSNSLP/1.0/TLP ;branch=".length());
                } else if (resp[i].startsWith("Call-ID:")) {
                    callId = resp[i].substring("Call-ID: ".length());

                } else if (resp[i].startsWith("SessionID:")) {
                    appId = resp[i].substring("SessionID: ".length());

                } else if (resp[i].startsWith("Context:")) {
                    try {
                        // This takes characters 9 to 136 of the line, 128 in all, so a shorter
                        // line throws. The catch below logs that and parsing continues.
                        byte[] ctx = ByteCodec.decode(resp[i].substring("Context: ".length(), 137));
                        if (ctx != null && ctx.length >= 32) {
                            // The name is read as UTF-16LE from byte 20, leaving off the last
                            // byte. Fewer than 32 decoded bytes abandons the whole INVITE.
                            msnContext = new String(ctx, 20, ctx.length - 21, "UTF-16LE");
                            // cut off at the first control character
                            for (int j = 0; j < msnContext.length(); j++) {
                                // The cutoff is below decimal 20, not below 0x20.
                                if (msnContext.charAt(j) < 20) {
                                    msnContext = msnContext.substring(0, j);
                                    break;
                                }
                            }

                            // The file size is the long stored at byte offset 8 of the decoded
                            // context.
                            size = BinaryWriter.readLong(ctx, 8);
                        } else {
                            return;
                        }
                    } catch (Throwable t) {
                        UVCLogger.logException(t, null, true);
                    }
                }
            }

            FileTransferInfo ft = client.findTransfer(appId);
            // An INVITE that reuses a known session id is acknowledged and answered busy, and
            // no new transfer is created for it.
            if (ft != null) {
                client.sendAck(switchboard, ft, message, false);
                client.sendDeclineInvitation(switchboard, ft, msgBranch);
                return;
            }

            // Without a parsed context, no transfer is created.
            if (msnContext == null) {
                return;
            }

            attachSwitchboardId(switchboard);

            FileTransferInfo fileTransfer = new FileTransferInfo(client, switchboard.getAttachment()
                    .toString(), appId, msnContext, size, contact.getEmail().toString(), contact
                    .getFriendlyName(), msgBranch, callId);
            client.switchboards.add(fileTransfer);

            client.sendAck(switchboard, fileTransfer, message, false);
            client.onFileOffered(fileTransfer);

        } else {
            // file data
            int code = message.getSessionId();
            // Session id 0 never matches a transfer, and chunks arrive only while output is open.
            FileTransferInfo ft = null;
            if (code != 0) {
                ft = client.findTransfer(Integer.toString(code));
            }

            if (ft != null && ft.output != null) {
                // a null body may mean the transfer was cancelled
                if (message.bodyToMessage() == null) {
                    UVCLogger.log("MSN Filetransfer Null Body. File transfer may have been cancelled.");
                    ((FileTransferStatus) ft.getAttachment()).stopped = true;
                } else {
                    try {
                        ft.output.write(message.bodyToMessage());
                    } catch (Throwable t) {
                        UVCLogger.logException(t, null, true);
                        ((FileTransferStatus) ft.getAttachment()).stopped = true;
                    }

                    // bytesSent is increased even if the write above threw.
                    ft.bytesSent += message.bodyToMessage().length;
                }

                // Once the declared size is reached, output is closed and nulled so later chunks
                // are ignored. Only then is the final ack sent with true.
                if (ft.bytesSent >= ft.getFileSize()) {
                    try {
                        ft.output.close();
                    } catch (Throwable t) {
                    }
                    ft.output = null;
                    client.onSessionIdle((ChatSessionListener) ft);
                    client.sendAck(switchboard, ft, message, true);
                }
            }
        }
    }

    public void instantMessageReceived(final MsnSwitchboard switchboard,
            final MsnInstantMessage message, final MsnContact contact) {
        attachSwitchboardId(switchboard);

        String sbId = switchboard.getAttachment().toString();
        
        String fontFamily = "Dialog";
        if (message.getFontName() != null)
            fontFamily = message.getFontName();

        // clientStyle is one shared object, overwritten per message and handed to the listener as
        // is.
        StyleConstants.setFontFamily(client.clientStyle, fontFamily);
        StyleConstants.setBold(client.clientStyle, message.isBold());
        StyleConstants.setItalic(client.clientStyle, message.isItalic());
        StyleConstants.setStrikeThrough(client.clientStyle, message.isStrikethrough());
        StyleConstants.setUnderline(client.clientStyle, message.isUnderline());
        StyleConstants.setForeground(client.clientStyle, new Color(message.getFontRGBColor()));

        client.listener.scheduleMessageUpdate(client, AbstractIMClient.EVENT_MESSAGE, sbId, contact.getEmail()
                .toString(), contact.getFriendlyName(), message.getContent(),
                client.clientStyle);

        // reset timer
        if (client.reconnectTask != null) {
            client.reconnectTask.cancel(false);
        }
        // Clearing the task means a later typing message schedules a fresh one.
        client.reconnectTask = null;
    }

    public void systemMessageReceived(MsnMessenger messenger, MsnSystemMessage message) {
        String contentType = message.getContentType();
        if (contentType != null && contentType.startsWith("text/x-msmsgsprofile")) {
            client.cookies = message.getHeaders();
        }
        if (contentType != null)
            UVCLogger.log("MSNClient.systemMessageReceived: " + message.getContent());
    }

    public void controlMessageReceived(MsnSwitchboard switchboard, MsnControlMessage message,
            MsnContact contact) {
        if (client.reconnectTask != null) {
            client.reconnectTask.cancel(false);
        }
        // Each typing notice cancels the pending NotifyTask and schedules a new one with a delay
        // of 10000.
        client.reconnectTask = client.connection.getThreadPool().schedule(new NotifyTask(MsnEventListener.this),
                10000L);

        // The switchboard id is stored in personalMessage and reported as the session id.
        client.personalMessage = switchboard.getAttachment().toString();
        client.listener.scheduleMessageUpdate(client, AbstractIMClient.EVENT_TYPING, client.personalMessage, contact
                .getEmail().toString(), contact.getFriendlyName(), message.getTypingUser(), null);
    }

    public void unknownMessageReceived(MsnSwitchboard switchboard, MsnUnknownMessage message,
            MsnContact contact) {
        if (message.getContent() != null)
            UVCLogger.log("MSNClient.unknownMessageReceived: " + message.getContent());
    }

    public void initialEmailNotificationReceived(MsnSwitchboard switchboard,
            MsnEmailInitMessage message, MsnContact contact) {
        UVCLogger.log("MSNClient.initialEmailNotificationReceived unread emails: "
                + message.getInboxUnread() + " Contact: " + contact);
    }

    public void initialEmailDataReceived(MsnSwitchboard switchboard,
            MsnEmailInitEmailData emailInitEmailData, MsnContact contact) {
        // statusIndex tracks the unread count: it is set here, incremented on new mail, and
        // lowered by the activity delta.
        client.statusIndex = emailInitEmailData.getInboxUnread();
        client.emailInitData = emailInitEmailData;
        client.scheduleRefresh();
    }

    public void newEmailNotificationReceived(MsnSwitchboard switchboard,
            MsnEmailNotifyMessage message, MsnContact contact) {
        UVCLogger.log("MSNClient.newEmailNotificationReceived from: " + message.getFrom()
                + " message: " + message.getSubject() + " Contact: " + contact);
        client.statusIndex++;
        client.scheduleRefresh();

        client.eventSink.getNotifier().showNotification(NotificationType.NEWMSNEMAIL,
                message.getFrom(), null, message.getSubject(), null,
                new OpenEmailUrlTask(MsnEventListener.this, message));
    }

    public void activityEmailNotificationReceived(MsnSwitchboard switchboard,
            MsnEmailActivityMessage message, MsnContact contact) {
        // Clamped so a large delta, for example 5 against a count of 2, leaves 0 rather than a
        // negative count.
        client.statusIndex -= message.getMessageDelta();
        if (client.statusIndex < 0)
            client.statusIndex = 0;
        client.scheduleRefresh();
    }

}
