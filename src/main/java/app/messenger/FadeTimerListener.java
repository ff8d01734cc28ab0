/*
 * Timer tick that moves the owner's fadeAlpha by fadeStep, clamps it to 0..1, repaints the tree
 * and stops the timer once either end is reached.
 */
package app.messenger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FadeTimerListener
    implements ActionListener
{

    final FadingTreeUI owner;

    FadeTimerListener(FadingTreeUI fadingtreeui)
    {
        owner = fadingtreeui;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.fadeAlpha += owner.fadeStep;
        // For example, 0.9 + 0.2 gives 1.1, which is clamped to 1.0.
        if(owner.fadeAlpha > 1.0F)
            owner.fadeAlpha = 1.0F;
        else
        if(owner.fadeAlpha < 0.0F)
            owner.fadeAlpha = 0.0F;
        owner.getTree().repaint();
        if(owner.fadeAlpha >= 1.0F || owner.fadeAlpha <= 0.0F)
            owner.fadeTimer.stop();
    }
}
