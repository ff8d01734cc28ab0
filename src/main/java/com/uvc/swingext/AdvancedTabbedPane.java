/*
 * Wraps a JTabbedPane subclass, Tabs, that gives each inserted tab a TabHeader with a label and a
 * close button. updateTabs copies each tab's title, icon and foreground into its header and sets
 * the font and close-button visibility from the flags and the selected index. It runs on every
 * selection change, on title and foreground changes, and from the flag setters. A mouse listener
 * selects a tab on right-press when rightClickSelect is set, and moves a tab when a left press and
 * release fall on different tabs while reordering is set. Tabs.doLayout places the trailing
 * component at the end of the tab row.
 */
package com.uvc.swingext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.UIResource;

/**
 * The AdvancedTabbedPaneInterface on a JTabbedPane: each tab shows its title and a close button,
 * and the trailing component sits at the end of the row of tabs.
 */
class AdvancedTabbedPane implements AdvancedTabbedPaneInterface {

	private final Tabs tabs = new Tabs();
	private boolean boldActiveTab;
	private boolean showCloseButton;
	private boolean closeOnSelectedOnly;
	private boolean rightClickSelect;
	private boolean reordering;
	private Action closeAction;
	/**
	 * Index of the tab under the last left press, or -1; mouseReleased reads it and then resets
	 * it.
	 */
	private int dragIndex = -1;

	AdvancedTabbedPane(){
		tabs.addChangeListener(event -> updateTabs());
		MouseAdapter mouse = new MouseAdapter(){
			public void mousePressed(MouseEvent event){
				int index = tabs.indexAtLocation(event.getX(), event.getY());
				if(rightClickSelect && SwingUtilities.isRightMouseButton(event) && index >= 0){
					tabs.setSelectedIndex(index);
				}
				// A press with any other button clears it, so a right-click cannot start a move.
				dragIndex = SwingUtilities.isLeftMouseButton(event) ? index : -1;
			}

			public void mouseReleased(MouseEvent event){
				int index = tabs.indexAtLocation(event.getX(), event.getY());
				// A release on the same tab is a plain click and moves nothing.
				if(reordering && dragIndex >= 0 && index >= 0 && index != dragIndex){
					moveTab(dragIndex, index);
				}
				dragIndex = -1;
			}
		};
		tabs.addMouseListener(mouse);
	}

	/**
	 * Title, icon, component and tip are read before removeTabAt drops the tab. The new index
	 * applies to the list after removal: moving 0 to 2 in A,B,C leaves B,C and then gives B,C,A.
	 * The insert goes through Tabs.insertTab, so the moved tab gets a new TabHeader.
	 */
	private void moveTab(int from, int to){
		Component component = tabs.getComponentAt(from);
		String title = tabs.getTitleAt(from);
		Icon icon = tabs.getIconAt(from);
		String tip = tabs.getToolTipTextAt(from);
		tabs.removeTabAt(from);
		tabs.insertTab(title, icon, component, tip, to);
		// The selection change fires the change listener, which refreshes every header.
		tabs.setSelectedIndex(to);
	}

	public JTabbedPane getTabbedPane(){
		return tabs;
	}

	public void setTabPlacement(int placement){
		tabs.setTabPlacement(placement);
	}

	public void setBoldActiveTab(boolean bold){
		boldActiveTab = bold;
		updateTabs();
	}

	public void setShowCloseButton(boolean show){
		showCloseButton = show;
		updateTabs();
	}

	public void setShowCloseButtonOnSelectedTab(boolean show){
		closeOnSelectedOnly = show;
		updateTabs();
	}

	public void setRightClickSelect(boolean select){
		rightClickSelect = select;
	}

	public void setTabReordering(boolean reorder){
		reordering = reorder;
	}

	public void setCloseAction(Action action){
		closeAction = action;
	}

	/**
	 * addTrailing replaces any earlier trailing component; null just removes it.
	 */
	public void setTabTrailingComponent(JComponent component){
		tabs.addTrailing(component);
		tabs.revalidate();
	}

	/**
	 * Only tab components that are TabHeaders are touched; others are left as set.
	 */
	private void updateTabs(){
		for(int i = 0; i < tabs.getTabCount(); i++){
			Component header = tabs.getTabComponentAt(i);
			if(header instanceof TabHeader){
				((TabHeader) header).update(i == tabs.getSelectedIndex());
			}
		}
	}

	/** The title and close button of one tab. */
	class TabHeader extends JPanel {

		private final JLabel label = new JLabel();
		private final JButton close = new JButton("\u00d7");

		TabHeader(){
			super(new FlowLayout(FlowLayout.LEADING, 4, 0));
			setOpaque(false);
			close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			close.setContentAreaFilled(false);
			close.setFocusable(false);
			close.addActionListener(event -> {
				int index = tabs.indexOfTabComponent(this);
				if(index >= 0 && closeAction != null){
					// The event's id carries the tab index, and its command is "CloseTab".
					closeAction.actionPerformed(new ActionEvent(tabs, index, "CloseTab"));
				}
			});
			add(label);
			add(close);
		}

		void update(boolean selected){
			int index = tabs.indexOfTabComponent(this);
			// A header that is not a tab component of this pane has no index to read from.
			if(index < 0){
				return;
			}
			label.setText(tabs.getTitleAt(index));
			label.setIcon(tabs.getIconAt(index));
			label.setForeground(tabs.getForegroundAt(index));
			label.setFont(tabs.getFont().deriveFont(boldActiveTab && selected ? Font.BOLD : Font.PLAIN));
			// With showCloseButton and closeOnSelectedOnly both set, only the selected tab shows
			// the button; with closeOnSelectedOnly clear, every tab does.
			close.setVisible(showCloseButton && (selected || !closeOnSelectedOnly));
		}
	}

	/** The holder of the trailing component. */
	static class Holder extends JPanel implements UIResource {

		Holder(){
			super(new BorderLayout());
			setOpaque(false);
		}
	}

	/** The tabbed pane: every new tab gets a TabHeader; the trailing component is laid out after the tabs. */
	class Tabs extends JTabbedPane {

		private Component trailingComponent;

		/**
		 * Adds component after the tabs, held in a UIResource panel: the tabbed pane's UI takes
		 * every other added child for a tab.
		 */
		void addTrailing(Component component){
			if(trailingComponent != null){
				remove(trailingComponent);
			}
			trailingComponent = null;
			if(component != null){
				Holder holder = new Holder();
				holder.add(component);
				trailingComponent = holder;
				// addImpl adds the holder as a plain child, without the tab that JTabbedPane's add
				// methods would create.
				addImpl(holder, null, -1);
			}
		}

		@Override
		public void insertTab(String title, Icon icon, Component component, String tip, int index){
			super.insertTab(title, icon, component, tip, index);
			// The header is set after the super call, once the index exists.
			setTabComponentAt(index, new TabHeader());
			updateTabs();
		}

		@Override
		public void setTitleAt(int index, String title){
			super.setTitleAt(index, title);
			updateTabs();
		}

		@Override
		public void setForegroundAt(int index, java.awt.Color foreground){
			super.setForegroundAt(index, foreground);
			updateTabs();
		}

		@Override
		public void doLayout(){
			super.doLayout();
			if(trailingComponent == null){
				return;
			}
			// With no tabs, zero bounds hide the component.
			if(getTabCount() == 0){
				trailingComponent.setBounds(0, 0, 0, 0);
				return;
			}
			// The tab headers are laid out by now; asking the UI for tab bounds would lay out again.
			Component header = getTabComponentAt(getTabCount() - 1);
			// A header with no parent has not been laid out yet, so the component keeps its
			// bounds.
			if(header == null || header.getParent() == null){
				return;
			}
			Rectangle tab = SwingUtilities.convertRectangle(header.getParent(), header.getBounds(), this);
			Dimension size = trailingComponent.getPreferredSize();
			// Keeps a 2-pixel margin: width 400 with preferred width 24 gives x 374. A tab at y 2
			// with height 24 and preferred height 16 gives y 6.
			int x = getComponentOrientation().isLeftToRight() ? getWidth() - size.width - 2 : 2;
			trailingComponent.setBounds(x, tab.y + (tab.height - size.height) / 2, size.width, Math.min(size.height, tab.height));
			trailingComponent.setVisible(true);
		}
	}
}
