/*
 * Serves two dialogs for a chat panel. As an option listener, an answer of 0 either sends the
 * input pane's text to the current contact or closes the line. As a file chooser listener, an
 * approved selection either saves the chat transcript to a file or sends the chosen files,
 * depending on the mode given at construction. With the one-argument constructor the mode stays 0,
 * so approvals do nothing.
 */
package app.chat;

import com.uvc.data.MessageRecipientData;
import com.uvc.gui.FileChooser;
import com.uvc.ui.OptionListener;
import com.uvc.utils.UVCLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

class FileChooserListener implements OptionListener, ActionListener {
    final ChatLinePanel panel;
    private int mode;

    static final int OPTION_SEND = 1;
    static final int OPTION_CANCEL = 2;
    static final int MODE_SAVE_TEXT = 10;
    static final int MODE_SEND_FILE = 11;
    static final int MODE_EXTRA = 100;

    FileChooserListener(ChatLinePanel panel) {
        this.panel = panel;
    }

    FileChooserListener(ChatLinePanel panel, int mode) {
        this.panel = panel;
        this.mode = mode;
    }

    public void onOptionSelected(int option, int result) {
        if (option == OPTION_SEND && result == 0) {
            ArrayList list = new ArrayList();
            // The send goes to a list holding just one recipient, the current contact, with
            // recipient type 0.
            list.add(new MessageRecipientData(0, panel.currentContact.toUserInfoData()));
            panel.sessionManager.send(list, null, panel.inputPane.getText(), false);
        }

        if (option == OPTION_CANCEL && result == 0) {
            panel.closeLine(true);
        }
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals("ApproveSelection")) {
            FileChooser source = (FileChooser) event.getSource();

            if (mode == MODE_SAVE_TEXT) {
                try {
                    File selectedFile = source.getSelectedFile();
                    // ".txt" is appended only for a new file whose name has no dot. "log" becomes
                    // "log.txt", while "log.md" and an existing "log" are kept as chosen.
                    if (!selectedFile.exists() && selectedFile.getName().indexOf('.') == -1) {
                        selectedFile = new File(selectedFile.getPath() + ".txt");
                    }

                    FileWriter writer = new FileWriter(selectedFile);
                    try {
                        writer.write(panel.chatPane.getText());
                    } finally {
                        writer.close();
                    }

                    // The path is recorded only after the write and close succeed. A failure is
                    // logged and returns without changing saveFilePath.
                    panel.saveFilePath = selectedFile.getAbsolutePath();
                } catch (Throwable e) {
                    UVCLogger.logError(e, null, true);
                    return;
                }
            } else if (mode == MODE_SEND_FILE) {
                // The chosen files are placed on the panel before the send-file command text is
                // passed to sendText.
                panel.dropFiles = source.getSelectedFiles();
                panel.sendText("UVCSendFileCommand");
            }
        }
    }
}
