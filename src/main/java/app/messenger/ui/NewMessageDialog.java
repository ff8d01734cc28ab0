/*
 * Window that hosts the message detail panel. setupDialog builds the window under a wait cursor
 * and routes the close button through a window listener. It then places the panel in a
 * border-layout content panel and initializes it. Compose mode sets mode 2 and gives the root pane
 * no decoration style.
 */
package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.dialogs.DialogListener;
import com.uvc.utils.LocaleUtils;

import com.uvc.ui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public final class NewMessageDialog extends BaseDialog
{
	private JPanel contentPanel;
	private ClientSession session;
	private boolean undecorated;

	public NewMessageDialog(Frame parent, MessageDetailPanel detailPanel, DialogListener listener, boolean composeMode, ClientSession session) {
		super(parent, detailPanel, listener);
		// Outside compose mode, mode keeps whatever value the base class gave it.
		if (composeMode)
			mode = 2;
		this.session = session;
		this.undecorated = composeMode;
	}

	public void setupDialog() {
		// Predefined cursor 3 is the AWT wait cursor; it is shown while the dialog is built and
		// cleared at the end.
		rootPanel.setCursor(Cursor.getPredefinedCursor(3));
		createContentPanel();
		// The window never closes by itself; DialogWindowListener.windowClosing calls
		// doClose(true) instead.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogWindowListener(this));
		initLayout();
		setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "NewMessageDialog.Form.title"));
		if (undecorated) {
			setUndecorated(false);
			getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		}
		// The content panel must already exist, since createContentPanel runs earlier in this
		// method.
		contentPanel.add(detailPanel.getPanel(), "Center");
		detailPanel.initialize(this, this);
		rootPanel.setCursor(null);
	}

	public void flash()
	{
		session.getDesktopExtensions().flashWindow ( this );
	}

	private void createContentPanel() {
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		getContentPane().add(contentPanel, "Center");
	}

	@Override
	public void setupWindowLocation(boolean alwaysOnTop, int screenWidth) {
		DialogUtils.positionDialog(this, alwaysOnTop, true);
		((DialogListener) listener).onPosition(this, 0, false);
	}

}
