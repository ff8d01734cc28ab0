package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.BaseTable;
import com.uvc.gui.ActionFactory;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.SortableTableHeader;
import com.uvc.widgets.SearchFieldBox;
import com.uvc.text.html.HtmlEncoder;

import widgets.tooltip.ToolTipPanel;

import com.uvc.ui.table.ColumnSpec;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The message list of the mail panel. The tooltip over a row lists the message's recipients and
 * offers their actions (ContactActionListener).
 */
class MessageTable extends BaseTable {
	final MessageController controller;
	final ClientSession client;
	/** The recipients of the row under the tooltip; empty when none is shown. */
	MessageRecipientData[] tooltipRecipients = new MessageRecipientData[0];
	/** The list's type-ahead search field; set by the controller with the search bar. */
	SearchFieldBox searchBox;
	/** The tooltip shown over a row with recipients; it counts as open while its actions menu is up. */
	ToolTipPanel tooltipPanel;
	/** The content of the tooltip: the recipients and the Send Message, Find and actions buttons. */
	final ActionToolTip tooltipContent = new ActionToolTip();
	/** The buttons of the tooltip, built on first use; they act through a ContactActionListener. */
	Action[] tooltipActions;
	/** The text of the tooltip last asked for. */
	String tooltipText;
	/** Shows the contact popup of a recipient (SelectionRunnable). */
	MessageTable popupManager = this;

	MessageTable(MessageController controller, ClientSession client) {
		this.controller = controller;
		this.client = client;
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setShowGrid(false);
		setFillsViewportHeight(true);
		SwingPluggableExtensions.install(this);
	}

	/**
	 * Sets up the list inside scroll for the current rows; with resetColumns the header lays the
	 * columns out again from its column specs.
	 */
	void configure(JScrollPane scroll, boolean resetColumns) {
		if (resetColumns) {
			getTableHeader().setTable(this);
		}
		scroll.getViewport().setBackground(getBackground());
	}

	/**
	 * Fills menu with a check item per column of the list, named as the header's sort menu names it;
	 * unchecking one hides the column, and the header lays the columns out again from its specs.
	 */
	void addHeaders(JMenu menu) {
		menu.removeAll();
		if (!(getModel() instanceof MessageTableModel2)) {
			return;
		}
		final MessageTableModel2 model = (MessageTableModel2) getModel();
		for (int i = 0; i < model.columns.length; i++) {
			final ColumnSpec column = model.columns[i];
			final JCheckBoxMenuItem item = new JCheckBoxMenuItem(column.getMenuText(), column.visible);
			item.setEnabled(column.enabled);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					column.visible = item.isSelected();
					getTableHeader().setTable(MessageTable.this);
				}
			});
			menu.add(item);
		}
	}

	/**
	 * Fills menu with a choice per column of the list, as the header's sort menu shows them;
	 * choosing one sorts the list by it, a second time the other way round.
	 */
	void addSortBy(JMenu menu) {
		menu.removeAll();
		if (!(getModel() instanceof MessageTableModel2)) {
			return;
		}
		final MessageTableModel2 model = (MessageTableModel2) getModel();
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < model.columns.length; i++) {
			final int column = i;
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(model.columns[i].getMenuText(), model.getSortColumn() == i);
			item.setVisible(model.columns[i].visible);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					((SortableTableHeader) getTableHeader()).setSortColumn(column, model.getSortColumn() == column ? !model.isAscending() : true);
				}
			});
			group.add(item);
			menu.add(item);
		}
	}

	/** The tooltip of a row names the recipients of its message. */
	public String getToolTipText(MouseEvent event) {
		Point point = event.getPoint();
		int row = rowAtPoint(point);
		if (row < 0 || !(getModel() instanceof MessageTableModel2)) {
			tooltipRecipients = new MessageRecipientData[0];
			return null;
		}
		MessageData message = ((MessageTableModel2) getModel()).getMessage(row);
		MessageRecipientData[] recipients = message.getRecipients();
		tooltipRecipients = recipients != null ? recipients : new MessageRecipientData[0];
		if (tooltipRecipients.length == 0) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tooltipRecipients.length; i++) {
			if (i > 0) {
				text.append("; ");
			}
			text.append(tooltipRecipients[i].toString());
		}
		tooltipText = text.toString();
		return tooltipText;
	}

	/** Over a row with recipients the tooltip offers their actions (ContactActionListener). */
	public JToolTip createToolTip() {
		if (tooltipRecipients.length == 0) {
			tooltipPanel = null;
			return super.createToolTip();
		}
		tooltipPanel = new ToolTipPanel(this, tooltipContent, true, client.isSandboxRestricted());
		tooltipContent.setMaxWidth(380);
		if (tooltipActions == null) {
			ContactActionListener listener = new ContactActionListener(this);
			tooltipActions = new Action[] {
					ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Send_Message", "SendMessageAction", listener),
					ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Find", "FindButtonAction", listener),
					ActionFactory.createAction("Resources/Messenger/LocaleInfo", "Other_Options", "ActionsMenuAction", listener)};
		}
		tooltipContent.setContent(tooltipPanel, tooltipActions, tooltipText, "<html><b>" + HtmlEncoder.encode(tooltipRecipients[0].toString()), null);
		return tooltipPanel;
	}

	/** Shows the contact details of the recipient under the tooltip. */
	void showPopup(MessageRecipientData recipient) {
		new RecipientAction(recipient, "ContactAction", client).showContactDetails();
	}
}
