/*
 * A Metal tree UI whose expand and collapse handles fade in while the tree has focus or the mouse
 * is over it, and fade out once neither holds. Mouse and focus listeners update mouseInside and
 * focusHeld and call animateFade. animateFade records the target in treeFocused and starts a
 * shared Swing timer whose FadeTimerListener ticks change fadeAlpha. drawCentered paints the
 * handles at that alpha. Connecting lines are drawn only when the JTree.lineStyle client property
 * asks for them, and RowIndentHandler shifts row positions through the package accessors at the
 * end.
 */
package app.messenger;

import com.uvc.utils.LookUtils;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;
import javax.swing.tree.AbstractLayoutCache;

public class FadingTreeUI extends MetalTreeUI implements FocusListener, MouseListener, MouseMotionListener
{

    /**
     * Read by RowIndentHandler: the first flag covers depth 0 and 1, the deeper flag covers depth
     * above 2.
     */
    protected boolean indentFirstLevel = false;
    protected boolean indentDeeperLevels = true;
    private boolean animationsEnabled = false;
    private boolean hasLineStyle = false;
    private PropertyChangeListener lineStyleListener;
    /**
     * Target state of the fade: true once a fade-in was requested, false after a fade-out. Real
     * keyboard focus is tracked separately in focusHeld.
     */
    private boolean treeFocused = false;
    private boolean mouseInside = false;
    private boolean focusHeld = false;
    Timer fadeTimer = null;
    float fadeAlpha = 0.0F;
    float fadeStep = 0.1F;
    private Icon expandedHoverIcon;
    private Icon collapsedHoverIcon;
    private int lastRow;
    /**
     * Row whose expand control is under the pointer, or -1; it changes only while a hover icon
     * exists.
     */
    private int hoverRow;

    public FadingTreeUI()
    {
        expandedHoverIcon = null;
        collapsedHoverIcon = null;
        lastRow = -1;
        hoverRow = -1;
    }

    public static ComponentUI createInstance(JComponent jcomponent)
    {
        return new FadingTreeUI();
    }

    public void installUI(JComponent jcomponent)
    {
        super.installUI(jcomponent);
        setLineStyle(jcomponent.getClientProperty("JTree.lineStyle"));
        lineStyleListener = new LineStyleListener(this);
        jcomponent.addPropertyChangeListener(lineStyleListener);
        expandedHoverIcon = UIManager.getIcon("Tree.expandedIconHover");
        collapsedHoverIcon = UIManager.getIcon("Tree.collapsedIconHover");
        animationsEnabled = LookUtils.isAnimationEnabled();
    }

    public void uninstallUI(JComponent jcomponent)
    {
        jcomponent.removePropertyChangeListener(lineStyleListener);
        // Stops pending ticks so the timer no longer repaints this tree after uninstall;
        // animateFade creates a new timer if needed.
        if(fadeTimer != null)
        {
            fadeTimer.stop();
            fadeTimer = null;
        }
        super.uninstallUI(jcomponent);
    }

    protected void installListeners()
    {
        super.installListeners();
        tree.addFocusListener(this);
        tree.addMouseMotionListener(this);
        tree.addMouseListener(this);
        focusHeld = tree.isFocusOwner();
        treeFocused = focusHeld;
        // An already focused tree, or one without animations, starts with its handles fully drawn
        // instead of faded out.
        if(treeFocused || !animationsEnabled)
            fadeAlpha = 1.0F;
    }

    protected void uninstallListeners()
    {
        super.uninstallListeners();
        tree.removeFocusListener(this);
        tree.removeMouseMotionListener(this);
        tree.removeMouseListener(this);
    }

    protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom)
    {
        if(hasLineStyle)
            super.paintVerticalLine(g, c, x, top, bottom);
    }

    protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
    {
        if(hasLineStyle)
            super.paintHorizontalLine(g, c, y, left, right);
    }

    private void animateFade(boolean fadeIn)
    {
        treeFocused = fadeIn;
        if(!animationsEnabled)
        {
            fadeAlpha = 1.0F;
            return;
        }
        if(fadeTimer == null)
            fadeTimer = new Timer(100, new FadeTimerListener(this));
        fadeStep = 0.2F;
        if(!fadeIn)
            fadeStep = -0.1F;
        // A running timer just picks up the new step, so reversing direction mid-fade continues
        // from the current alpha.
        if(!fadeTimer.isRunning())
            fadeTimer.restart();
    }

    protected void drawCentered(Component c, Graphics g, Icon icon, int x, int y)
    {
        // At alpha zero the handle is not drawn at all.
        if(fadeAlpha > 0.0F)
        {
            Graphics2D g2 = (Graphics2D)g;
            Composite composite = g2.getComposite();
            if(fadeAlpha < 1.0F)
                g2.setComposite(AlphaComposite.getInstance(3, fadeAlpha));
            if(hoverRow != -1 && expandedHoverIcon != null)
            {
                int row = tree.getClosestRowForLocation(x, y);
                // Only the handle on the hovered row swaps to its hover variant, chosen by whether
                // the icon passed in is the expanded one.
                if(row == hoverRow)
                    icon = icon != getExpandedIcon() ? collapsedHoverIcon : expandedHoverIcon;
            }
            if(icon != null)
                super.drawCentered(c, g, icon, x + 1, y);
            g2.setComposite(composite);
        }
    }

    void setLineStyle(Object lineStyle)
    {
        hasLineStyle = lineStyle != null && !lineStyle.toString().equalsIgnoreCase("none");
    }

    public void mouseEntered(MouseEvent mouseevent)
    {
        mouseInside = true;
        if(!treeFocused)
            animateFade(true);
    }

    public void mouseExited(MouseEvent mouseevent)
    {
        mouseInside = false;
        // Leaving with the mouse fades out only if keyboard focus is not also keeping the handles
        // visible.
        if(treeFocused && !focusHeld)
            animateFade(false);
    }

    public void mouseClicked(MouseEvent mouseevent)
    {
    }

    public void mousePressed(MouseEvent mouseevent)
    {
    }

    public void mouseReleased(MouseEvent mouseevent)
    {
    }

    public void mouseMoved(MouseEvent mouseevent)
    {
        if(expandedHoverIcon == null)
            return;
        Point point = mouseevent.getPoint();
        int row = tree.getClosestRowForLocation(point.x, point.y);
        // Hover counts only over the expand control itself, not over the whole row.
        if(row != -1 && !isLocationInExpandControl(getPathForRow(tree, row), point.x, point.y))
            row = -1;
        if(hoverRow != row)
        {
            hoverRow = row;
            // A hover change shows the handles at full alpha right away.
            fadeAlpha = 1.0F;
            tree.repaint();
        }
    }

    public void mouseDragged(MouseEvent mouseevent)
    {
    }

    public void focusGained(FocusEvent focusevent)
    {
        focusHeld = true;
        if(!treeFocused)
            animateFade(true);
    }

    public void focusLost(FocusEvent focusevent)
    {
        // A temporary focus loss to a component in the same frame or dialog leaves focusHeld and
        // the current fade unchanged.
        if(focusevent.isTemporary() && focusevent.getOppositeComponent() != null && windowOf(focusevent.getOppositeComponent()) == windowOf(tree))
            return;
        focusHeld = false;
        if(treeFocused && !mouseInside)
            animateFade(false);
    }

    public Window windowOf(Component component)
    {
        // Walks up the parents to the first Frame or Dialog; returns null when none is found.
        if(component == null)
            return null;
        if((component instanceof Frame) || (component instanceof Dialog))
            return (Window)component;
        else
            return windowOf(component.getParent());
    }

    protected void completeUIInstall()
    {
        super.completeUIInstall();
    }

    protected AbstractLayoutCache.NodeDimensions createNodeDimensions()
    {
        return new RowIndentHandler(this);
    }

    // Package access to protected BasicTreeUI state for the helper classes
    JTree getTree()
    {
        return tree;
    }

    int getTotalChildIndent()
    {
        return totalChildIndent;
    }

    boolean showsRootHandles()
    {
        return getShowsRootHandles();
    }

}
