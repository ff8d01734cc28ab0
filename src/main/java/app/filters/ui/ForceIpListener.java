package app.filters.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards Force IP check box actions to MediaOptionsPanel.onForceIpChanged, which updates field
 * enablement.
 */
class ForceIpListener
        implements ActionListener
{

    ForceIpListener(MediaOptionsPanel mediaoptionspanel)
    {
        panel = mediaoptionspanel;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        panel.onForceIpChanged(actionevent);
    }

    final MediaOptionsPanel panel;
}
