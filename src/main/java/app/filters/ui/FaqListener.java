/*
 * Forwards clicks from the FAQ button to the media options panel's showFaq, which opens or raises
 * its help dialog.
 */
package app.filters.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FaqListener
        implements ActionListener
{

    FaqListener(MediaOptionsPanel mediaoptionspanel)
    {
        panel = mediaoptionspanel;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        panel.showFaq(actionevent);
    }

    final MediaOptionsPanel panel;
}
