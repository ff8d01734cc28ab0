package widgets.tooltip;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/**
 * A tooltip that shows a component (such as an ActionToolTip with buttons) instead of text. While
 * a menu opened from it is showing, it counts as open.
 */
public class ToolTipPanel extends JToolTip {
	final JComponent content;
	final boolean interactive;
	final boolean restricted;
	private boolean menuOpen;

	public ToolTipPanel(JComponent owner, JComponent content, boolean interactive, boolean restricted) {
		this.content = content;
		this.interactive = interactive;
		this.restricted = restricted;
		setComponent(owner);
		setLayout(new BorderLayout());
		add(content, BorderLayout.CENTER);
		setOpaque(false);
	}

	public JComponent getContent() {
		return content;
	}

	public void setMenuOpen(boolean open) {
		menuOpen = open;
	}

	public boolean isMenuOpen() {
		return menuOpen;
	}

	public Dimension getPreferredSize() {
		Dimension size = content.getPreferredSize();
		java.awt.Insets insets = getInsets();
		return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
	}

	public void updateUI() {
		super.updateUI();
		setLayout(new BorderLayout());
	}
}
