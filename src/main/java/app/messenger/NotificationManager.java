/*
 * Turns messenger events into desktop popups and sounds according to the user's preferences.
 * loadUserPrefs has to run before loadSounds and showNotification, because both read userPrefs;
 * loadSounds resolves one sound URL per event in advance. showNotification chooses popup text and
 * a sound from the NotificationType, wrapping the callback in a NotificationClickTask when a
 * window is given. playSound queues every sound on the thread pool. A remembered alert window is
 * polled by checkAlertWindow, which repeats the alert sound while that window stays visible.
 */
package app.messenger;

import model.SoundEvent;
import model.UserPreferences;

import com.uvc.ClientSession;
import com.uvc.text.html.HtmlText;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NetworkUtils;

import app.messenger.ui.NewMessageDialog;

import java.awt.Window;
import java.net.URL;
import java.util.Properties;

public class NotificationManager {

    ClientSession application;
    AppController messenger;
    /**
     * Presence state set through setState. Only 56 and 57 are compared against the per-state popup
     * and sound flags.
     */
    private int state = 0;
    private URL onlineSound;
    private URL chatMessageSound;
    private URL messagesSound;
    private URL chatBeepSound;
    private URL instantMessageSound;
    private URL requestSound;
    private URL alertSound;
    private URL messageSentSound;
    private URL buttonSound;
    /**
     * Number of checkAlertWindow calls since the alert sound last played for alertWindow.
     */
    private int visibleTicks = 0;
    /**
     * Window of the latest alert that played a sound; cleared once checkAlertWindow finds it
     * hidden.
     */
    private Window alertWindow;
    private UserPreferences userPrefs;

    NotificationManager(AppController messenger, ClientSession application) {
        this.messenger = messenger;
        this.application = application;
    }

    void loadUserPrefs() {
        userPrefs = (UserPreferences) application.getUserPreferenceData();
    }

    /**
     * Does nothing when localeInfo or userPrefs is null, leaving the URLs as they were, so
     * loadUserPrefs must come first. Each event's URL comes from the preferences; the button sound
     * is a fixed resource.
     */
    void loadSounds(Properties localeInfo, boolean useMessengerSounds) {
        if (localeInfo != null && userPrefs != null) {
            chatMessageSound = userPrefs.getSoundUrl(SoundEvent.CHAT_MESSAGE, localeInfo, useMessengerSounds, true);
            onlineSound = userPrefs.getSoundUrl(SoundEvent.ONLINE, localeInfo, useMessengerSounds, true);
            chatBeepSound = userPrefs.getSoundUrl(SoundEvent.NEW_MESSAGE, localeInfo, useMessengerSounds, true);
            instantMessageSound = userPrefs.getSoundUrl(SoundEvent.INSTANT_MESSAGE, localeInfo, useMessengerSounds, true);
            messageSentSound = userPrefs.getSoundUrl(SoundEvent.MESSAGE_SENT, localeInfo, useMessengerSounds, true);
            messagesSound = userPrefs.getSoundUrl(SoundEvent.MESSAGES, localeInfo, useMessengerSounds, true);
            alertSound = userPrefs.getSoundUrl(SoundEvent.ALERT, localeInfo, useMessengerSounds, true);
            requestSound = userPrefs.getSoundUrl(SoundEvent.REQUEST, localeInfo, useMessengerSounds, true);
            buttonSound = NetworkUtils.getResourceUrl(false, "/Sounds/button-30.wav",
                this.getClass());
        }
    }

    void setState(int state) {
        this.state = state;
    }

    /**
     * Popup and sound are decided separately. In state 57 or 56, bit 1 of that state's popup flags
     * suppresses the popup and bit 1 of its sound flags suppresses the sound; any other state
     * suppresses neither. A popup also needs its type's show flag, and a sound its type's play
     * flag.
     */
    public void showNotification(NotificationType type,
        String content, Contact user, String body, Window window, Runnable callback) {
        boolean noPopup = false;
        boolean noSound = false;
        if (state == 57 && (userPrefs.popupFlagsStatus57 & 1) > 0) {
            noPopup = true;
        }
        if (state == 56 && (userPrefs.popupFlagsStatus56 & 1) > 0) {
            noPopup = true;
        }
        if (state == 57 && (userPrefs.soundFlagsStatus57 & 1) > 0) {
            noSound = true;
        }
        if (state == 56 && (userPrefs.soundFlagsStatus56 & 1) > 0) {
            noSound = true;
        }
        if (!noPopup) {
            Runnable clickTask = callback;

            // Without a window, the raw callback, which may be null, becomes the click action.
            // With one, NotificationClickTask handles the focus and then runs the callback.
            if (window != null) {
                clickTask = new NotificationClickTask(this, type, user, window, callback);
            }

            String htmlMessage;

            // A body longer than 20 characters is cut to its first 20 plus an ellipsis; a
            // 25-character body loses its last 5. The escaped result replaces body and is used in
            // the chat, messages and sent popups.
            if (body != null) {
                if (body.length() > 20) {
                    htmlMessage = body.substring(0, 20) + "...";
                } else {
                    htmlMessage = body;
                }

                body = HtmlText.escape(htmlMessage);
            }

            // htmlMessage is reused: from here it holds the opening paragraph with the escaped
            // content, and each popup appends its own tail and htmlEnd.
            htmlMessage = "<html><p align=\"center\">" +
                HtmlText.escape(content);

            String htmlEnd = "</p></html>";

            String loc_userHasBecomeOnline = LocaleUtils.getString(
                    "Resources/Messenger/LocaleInfo",
                    "Has_just_come_Online...");
            String loc_says = LocaleUtils.getString(
                    "Resources/Messenger/LocaleInfo", "says");
            String loc_sentYouAnInstantMessage = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "Just_sent_you_an<br>instant_message...") + htmlEnd;
            String loc_sentYouAnInstantRequest = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "Just_sent_you_an<br>instant_request...") + htmlEnd;
            String loc_instantAlert = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "New_alert...") + htmlEnd;

            String loc_newMessage = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "New_message...") + htmlEnd;
            String loc_newEmailMessage = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "NewEmailMessageAlert") + htmlEnd;
            String loc_newMessagesCount = LocaleUtils.getString(
                    "Resources/Messenger/LocaleInfo",
                    "New_Message(s)");
            String loc_messagesSent = LocaleUtils.getString(
                    "Resources/Messenger/LocaleInfo",
                    "MessagesSentSuccessfully");
            String loc_newMsnEmailMessage = "<br>" +
                LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                        "NewMsnEmailMessageAlert") + htmlEnd;

            // Only the first matching branch fires. Online popups pass 7500 as the duration
            // argument, message lists 5000 and all others 10000. CHATBEEP, NEWREFRESHCACHEMESSAGE,
            // REQUESTFILEMESSAGE and CHATUPDATE have no branch and show no popup.
            if ((type == NotificationType.USERONLINE) && userPrefs.showOnlinePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + "<br>" +
                    loc_userHasBecomeOnline + htmlEnd, 7500, 0, clickTask);
            } else if ((type == NotificationType.NEWCHATMESSAGE) &&
                    userPrefs.showChatMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + " " +
                    loc_says + ":<br>" + body + htmlEnd, 10000, 0, clickTask);
            } else if ((type == NotificationType.NEWMESSAGE) && userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + loc_newMessage, 10000,
                0, clickTask);
            } else if ((type == NotificationType.NEWINSTANTMESSAGE) &&
                    userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage +
                    loc_sentYouAnInstantMessage, 10000, 0, clickTask);
            } else if ((type == NotificationType.NEWMESSAGES) && userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + body +
                    "<br>" + loc_newMessagesCount + htmlEnd, 5000, 0,
                    clickTask);
            } else if ((type == NotificationType.NEWREQUEST) && userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage +
                    loc_sentYouAnInstantRequest, 10000, 0, clickTask);
            } else if ((type == NotificationType.NEWALERT) && userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + loc_instantAlert,
                10000, 0, clickTask);
            } else if ((type == NotificationType.NEWEMAILMESSAGE) &&
                    userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + loc_newEmailMessage,
                10000, 0, clickTask);
            } else if ((type == NotificationType.MESSAGESENT) &&
                    userPrefs.showSentPopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + body + loc_messagesSent,
                10000, 0, clickTask);
            } else if ((type == NotificationType.NEWMSNEMAIL) &&
                    userPrefs.showMessagePopup) {
                application.getDesktopExtensions()
                           .notifyMessage(htmlMessage + loc_newMsnEmailMessage,
                10000, 0, clickTask);
            }
        }

        if (!noSound) {
            URL soundUrl = null;

            // NEWMESSAGE and CHATBEEP share the beep sound, while NEWMESSAGES and both email types
            // share the messages sound. REQUESTFILEMESSAGE has no branch and stays silent.
            if ((type == NotificationType.USERONLINE) &&
                    userPrefs.playOnlineSound) {
                soundUrl = onlineSound;
            } else if ((type == NotificationType.NEWCHATMESSAGE) &&
                    userPrefs.playChatMessageSound) {
                soundUrl = chatMessageSound;
            } else if (((type == NotificationType.NEWMESSAGE) ||
                    (type == NotificationType.CHATBEEP)) &&
                    userPrefs.playMessageSound) {
                soundUrl = chatBeepSound;
            } else if ((type == NotificationType.NEWINSTANTMESSAGE) &&
                    userPrefs.playInstantMessageSound) {
                soundUrl = instantMessageSound;
            } else if (((type == NotificationType.NEWMESSAGES) ||
                    (type == NotificationType.NEWEMAILMESSAGE) ||
                    (type == NotificationType.NEWMSNEMAIL)) && userPrefs.playMessagesSound) {
                soundUrl = messagesSound;
            } else if ((type == NotificationType.NEWREQUEST) && userPrefs.playRequestSound) {
                soundUrl = requestSound;
            } else if ((type == NotificationType.NEWALERT) &&
                    userPrefs.playAlertSound) {
                soundUrl = alertSound;
                // The window is remembered only when the alert sound actually plays, so
                // checkAlertWindow repeats alerts only if that sound is enabled and not muted for
                // the state.
                alertWindow = window;
            } else if ((type == NotificationType.NEWREFRESHCACHEMESSAGE) &&
                    userPrefs.playInstantMessageSound) {
                // cache refresh messages play no sound
            } else if ((type == NotificationType.MESSAGESENT) &&
                    userPrefs.playSentSound) {
                soundUrl = messageSentSound;
            } else if ((type == NotificationType.CHATUPDATE) &&
                    ((userPrefs.chatFlags & 8) == 0)) {
                // Chat updates click only while bit 8 of chatFlags is clear.
                soundUrl = this.buttonSound;
            }

            // Nothing plays when no branch matched or the chosen URL was never loaded.
            if (soundUrl != null) {
                playSound(soundUrl);
            }
        }
    }

    /**
     * Each call counts one tick. While the alert window stays visible, every 60th call replays the
     * alert sound and flashes the window if it is a NewMessageDialog. Once the window is hidden it
     * is forgotten and the count reset. Example: visible for 125 calls replays at calls 60 and
     * 120.
     */
    void checkAlertWindow() {
        if (alertWindow != null) {
            if (!alertWindow.isVisible()) {
                alertWindow = null;
                visibleTicks = 0;
            } else {
                visibleTicks++;

                if (visibleTicks >= 60) {
                    visibleTicks = 0;
                    playSound(alertSound);

                    if (alertWindow instanceof NewMessageDialog) {
                        ((NewMessageDialog) alertWindow).flash();
                    }
                }
            }
        }
    }

    /**
     * Playback is handed to the thread pool through SoundPlayTask, so the calling thread does not
     * wait for the sound.
     */
    private void playSound(URL soundUrl) {
        application.getThreadPool()
                   .invokeInBackground(new SoundPlayTask(this, soundUrl));
    }
}
