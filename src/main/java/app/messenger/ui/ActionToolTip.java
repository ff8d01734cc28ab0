/*
 * Builds a panel that shows tooltip content: a row of action buttons across the top and, below it,
 * a body holding a label with an icon and iconText above the main text. initComponents creates the
 * component tree once, from the constructor. setContent refills the buttons and labels and
 * restyles the body from a given JToolTip each time the content changes. An optional maximum width
 * set through setMaxWidth caps the sizes reported for layout, so it should be set before layout
 * asks for them.
 */
package app.messenger.ui;

import com.uvc.borders.SideBorder;
import com.uvc.h.CustomLabel;
import com.uvc.ui.CustomPanel;
import com.uvc.gui.DialogUtils;
import com.uvc.h.f.BulgingPanel;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LookUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.UIManager;

public class ActionToolTip extends CustomPanel
{
    private javax.swing.JLabel textLabel;
    private javax.swing.JPanel bodyPanel;
    private javax.swing.JPanel actionPanel;
    private javax.swing.JPanel innerPanel;
    private JLabel iconLabel;
    
    private JToolTip tooltip;
    /**
     * -1 means no limit; any other value caps the width reported by getMaximumSize and
     * getPreferredSize.
     */
    private int maxWidth=-1;

  /** Creates a new ActionToolTip */
    public ActionToolTip()
    {
        super(true);
        initComponents();
        iconLabel.setIconTextGap(10);
        
        bodyPanel.setBorder(new SideBorder(true,false,false,false,null));
    }

    @Override
    public Dimension getMaximumSize()
    {
        // Only the width is capped; the height stays whatever the superclass reports.
        Dimension dim=super.getMaximumSize();
        if(maxWidth!=-1)
            dim.width=maxWidth;
        
        return dim;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension dim=super.getPreferredSize();
        // When the natural width exceeds the cap, the width is cut to maxWidth and a fixed 20
        // pixels are added to the height. For example, a natural 450x60 with maxWidth 300 gives
        // 300x80, while a natural width of 250 is returned unchanged.
        if(maxWidth!=-1)
            if(dim.width>maxWidth)
            {
                dim.width=maxWidth;
                dim.height+=20;
            }
        
        return dim;
    }

    public void setMaxWidth(int width)
    {
        maxWidth=width;
    }

    public void setIcon(Icon icon)
    {
        iconLabel.setIcon(icon);
    }

    public void setContent(JToolTip tooltip,Action[] actions,String text,String iconText,Icon icon)
    {
        // Re-applies the current look and feel to the panel and both labels before any content is
        // set.
        updateUI();
        textLabel.updateUI();
        iconLabel.updateUI();
        
        // Buttons from the previous call are removed first. Null entries in actions are skipped,
        // so the array may contain gaps, but the array itself must not be null.
        actionPanel.removeAll();
        for(int i=0;i<actions.length;i++)
        if(actions[i]!=null)
        {
          JButton button=SwingPluggableExtensions.createButton(actions[i]);
          button.setIconTextGap(2);
          actionPanel.add(button);
        }
        // tooltip must be non-null: its foreground and font are copied onto the labels, and its
        // background drives the body colors below.
        this.tooltip=tooltip;
        iconLabel.setIcon(icon);
        iconLabel.setText(iconText);
        iconLabel.setForeground(tooltip.getForeground());
        textLabel.setText(text);
        textLabel.setForeground(tooltip.getForeground());
        textLabel.setFont(tooltip.getFont());
        
        // In the flat look the body gets fixed white-to-blue colors and corner radius -1.
        // Otherwise it gets radius 10 and runs from a darker shade of the tooltip background to
        // that background, starting from white when the background is null. Both branches take the
        // action row's gradient setting from DialogUtils.
        if(LookUtils.isFlatLook())
        {
            ((BulgingPanel)actionPanel).setGradientEnabled(DialogUtils.isGradientEnabled());
            ((BulgingPanel)bodyPanel).setCornerRadius(-1);
            ((BulgingPanel)bodyPanel).setStartColor(Color.white);
            ((BulgingPanel)bodyPanel).setEndColor(new Color(214,217,236));
        }
        else
        {
            ((BulgingPanel)actionPanel).setGradientEnabled(DialogUtils.isGradientEnabled());
            ((BulgingPanel)bodyPanel).setCornerRadius(10);
            if(tooltip.getBackground()!=null)
            ((BulgingPanel)bodyPanel).setStartColor(tooltip.getBackground().darker());
            else
            ((BulgingPanel)bodyPanel).setStartColor(Color.white);

            ((BulgingPanel)bodyPanel).setEndColor(tooltip.getBackground());

        }
    }

  private void initComponents() {
    // Both panels are created as BulgingPanel because setContent casts them to that type to set
    // their colors and gradient.
    actionPanel = new BulgingPanel(Color.white,UIManager.getColor("control"),0,30,false,true);
    bodyPanel = new BulgingPanel(Color.white,getBackground(),0,8,false,true);
    innerPanel = new com.uvc.ui.CustomPanel();
    textLabel = new JLabel();
    iconLabel = new CustomLabel(3);
    setFocusable(false);
    setLayout(new java.awt.BorderLayout());
    
    // Buttons line up from the right, with 4-pixel horizontal and 2-pixel vertical gaps.
    actionPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,4,2));
    
    add(actionPanel, java.awt.BorderLayout.NORTH);
    
    
    bodyPanel.setLayout(new java.awt.BorderLayout());
    
    
    innerPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    // The icon label sits above the text with a 4-pixel gap, and the text fills the remaining
    // space.
    innerPanel.setLayout(new java.awt.BorderLayout(0,4));
    
    
    innerPanel.add(textLabel, java.awt.BorderLayout.CENTER);
    
    innerPanel.add(iconLabel, java.awt.BorderLayout.NORTH);
    
    bodyPanel.add(innerPanel, java.awt.BorderLayout.CENTER);
    
    
    add(bodyPanel, java.awt.BorderLayout.CENTER);
    
  }
    




}
