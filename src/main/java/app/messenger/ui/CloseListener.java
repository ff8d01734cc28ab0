/*
 * Closes the TextViewDialog it was created with by calling closeDialog whenever its action fires.
 */
package app.messenger.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseListener implements ActionListener
{
    final TextViewDialog dialog;

    CloseListener(TextViewDialog _dialog)
    {
      this.dialog = _dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        dialog.closeDialog();
    }
}
