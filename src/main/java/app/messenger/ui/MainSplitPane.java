package app.messenger.ui;

import com.uvc.borders.BorderUtils;
import com.uvc.borders.SideBorder;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.panes.SplitPanel;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Color;

/**
 * Purpose: Split panel containing the message list and the message area
 */
class MainSplitPane extends SplitPanel {
	final MessageController owner;
	boolean laidOut = false;

	MainSplitPane(MessageController owner) {
		this.owner = owner;
	}


	/**
	 *  Purpose: Perform the layout
	 */
    @Override
	public void layoutPanes() {
        super.layoutPanes();
    }


	/**
	 *  Purpose: Set the divider position for this split panel and make sure
	 *  the footer component doesn't exceed the split position.
	 *
	 *@param  location  new divider position
	 */
    @Override
	public void setDividerLocation(int location) {
		super.setDividerLocation(location);
		// The footer is shown only when header + footer + 10 is below the message area height; for
		// example 40 + 30 + 10 = 80 needs a height above 80.
		owner.footerPanel.setVisible(owner.headerPanel.getHeight() + owner.footerPanel.getHeight() + 10 < owner.messageArea.getHeight());
	}


	/**
	 *  Purpose: Update the owner after the split has changed.
	 */
    @Override
	public void splitChanged() {
		super.splitChanged();
		owner.updateSplit();
	}

    @Override
	public void setOrientation(int o) {
		// The base class runs first, so getOrientation already reports the new value below.
		super.setOrientation(o);
		/* When we change splitter orientation, reorder the child panels. */
		if (owner.leftContainer != null) {
			owner.leftContainer.removeAll();
			owner.rightContainer.removeAll();
			// With orientation 1 in a right-to-left locale, the list goes on the right and the
			// message area on the left.
			if (getOrientation() == 1 && !LocaleUtils.getOrientation().isLeftToRight()) {
				owner.rightContainer.add(owner.listScroll, BorderLayout.CENTER);
				owner.leftContainer.add(owner.messageArea, BorderLayout.CENTER);
			} else {
				owner.leftContainer.add(owner.listScroll, BorderLayout.CENTER);
				owner.rightContainer.add(owner.messageArea, BorderLayout.CENTER);
			}
			owner.leftContainer.revalidate();
			owner.rightContainer.revalidate();

			owner.listScroll.setViewportBorder(new SideBorder(false, false, true, false, Color.white));
			// Compact mode puts the borders on the containers; otherwise they go on the list and
			// the message area.
			if (DialogUtils.isCompact()) {
				BorderUtils.setScrollBorder(owner.listScroll, false, false, false, false, null, 480);
				owner.messageArea.setBorder(null);
				DialogUtils.setBorders(owner.leftContainer, true, true, true, true, true);
				DialogUtils.setBorders(owner.rightContainer, true, true, true, true, true);
			} else {
				owner.leftContainer.setBorder(null);
				owner.rightContainer.setBorder(null);
				// With orientation 1, the last border flag follows text direction; otherwise it is
				// always false.
				if (o == 1) {
					if (LocaleUtils.getOrientation().isLeftToRight()) {
						DialogUtils.setBorders(owner.listScroll, false, true, true, true, true);
					} else {
						DialogUtils.setBorders(owner.listScroll, false, true, true, true, false);

					}
				} else {
					DialogUtils.setBorders(owner.listScroll, false, true, true, true, false);
				}
				owner.messageArea.setBorder(new SideBorder(true, true, true, true, null));
			}
		}
	}
}
