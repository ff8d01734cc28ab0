package app.filters.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards fixed ports check box actions to MediaOptionsPanel.onFixedPortsChanged, which updates
 * field enablement.
 */
class FixedPortsListener
        implements ActionListener
{

    FixedPortsListener(MediaOptionsPanel mediaoptionspanel)
    {
        panel = mediaoptionspanel;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        panel.onFixedPortsChanged(actionevent);
    }

    final MediaOptionsPanel panel;
}
