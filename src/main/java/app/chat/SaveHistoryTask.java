/*
 * Saves a chat line's text to the remote history and then records who took part. The first save's
 * returned key becomes the panel's historyId, so later saves pass that id. The same procedure
 * object is then reset for the recipients call: one row for all users with ids and one row per
 * recipient known only by name. It is closed at the end.
 */
package app.chat;

import com.uvc.database.RemoteProcedureInterface;

class SaveHistoryTask implements Runnable {
    final ChatLinePanel panel;
    final String text;
    final ChatLineStyle[] lines;

    SaveHistoryTask(ChatLinePanel panel, String text, ChatLineStyle[] lines) {
        this.panel = panel;
        this.text = text;
        this.lines = lines;
    }

    public void run() {
        RemoteProcedureInterface remoteProcedure = panel.session.getRemoteProcedure("GV_UserChatLineHistory_320", 7, null);
        remoteProcedure.setParamValue(0, (short) 0);
        remoteProcedure.setParamValue(1, 0);
        remoteProcedure.setParamValue(2, panel.historyId);
        remoteProcedure.setParamValue(3, panel.lastMessageTime.getTime(), false);
        remoteProcedure.setParamValue(4, text);
        remoteProcedure.setParamValue(5, (short) 0);
        remoteProcedure.setParamValue(6, (short) 0);

        // The returned key is adopted only while historyId is still 0. Later calls keep the first
        // id.
        int newId = remoteProcedure.executeSqlWithPKey();

        if (panel.historyId == 0) {
            panel.historyId = newId;
        }

        if (newId != 0) {
            remoteProcedure.resetRemoteProcedure("GV_Recipients_320", 7, null);
            remoteProcedure.setParamValue(0, (short) 0);
            remoteProcedure.setParamValue(1, (short) 25);
            // Parameters 0 to 2 set here stay in place for every executeSql below, while
            // parameters 3 to 6 are set again before each call.
            remoteProcedure.setParamValue(2, newId);

            // registered recipients are stored together as a comma-separated id list
            String ids = Integer.toString(panel.userIdCode);
            // With userIdCode 7 and recipients with ids 12, 0 and 30, the list is "7,12,30". The
            // recipient with id 0 is written in the loop below.
            for (ChatLineStyle style : lines) {
                if (style.recipient.getUserId() != 0) {
                    ids += ',';
                    ids += style.recipient.getUserId();
                }
            }

            remoteProcedure.setParamValue(3, ids);
            remoteProcedure.setParamValue(4, ',');
            remoteProcedure.setParamValue(5, (short) 0);
            remoteProcedure.setParamValue(6, "");
            remoteProcedure.executeSql(2);

            // recipients without a user id are stored one by one by name
            for (ChatLineStyle style : lines) {
                if (style.recipient.getUserId() == 0) {
                    remoteProcedure.setParamValue(3, "");
                    remoteProcedure.setParamValue(4, ',');
                    remoteProcedure.setParamValue(5, (short) style.recipient.getIconSet().getCapabilities());
                    remoteProcedure.setParamValue(6, style.recipient.getFullDisplayName());
                    remoteProcedure.executeSql(2);
                }
            }
        }

        remoteProcedure.close();
    }
}
