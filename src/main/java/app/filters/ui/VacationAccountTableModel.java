/*
 * Backs the account table with the panel's shared list of EmailAccount objects. Column 0 shows
 * each account's string form, and column 1 shows its enabled flag as a Boolean. Column 1 is the
 * only editable column, and edits are not stored here but passed to the panel's setAccountEnabled.
 * The list is replaced by AccountLoadTask and edited by componentShown, and those callers fire the
 * change events.
 */
package app.filters.ui;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import com.uvc.mail.EmailAccount;
import com.uvc.ui.table.ColumnSpec;

/**
 * TableModel for the account list
 *
 */
class VacationAccountTableModel extends AbstractTableModel {

	final VacationResponderPanel panel;
	final ColumnSpec[] columns;

	/**
	 * Replaced wholesale by AccountLoadTask and mutated by componentShown, so a reference taken
	 * earlier can go stale.
	 */
	ArrayList accounts;

	VacationAccountTableModel(VacationResponderPanel panel) {
		super();
		this.panel = panel;

		columns = new ColumnSpec[2];
		columns[0] = new ColumnSpec(null, panel.bundle.getString("Account_Name"), 100, 10, true);
		columns[1] = new ColumnSpec(null, panel.bundle.getString("Enabled"), 10, 0, true);

		accounts = new ArrayList();
	}

	/**
	 * Throws for an index outside the list, unlike getValueAt; callers pass a selected row.
	 */
	EmailAccount getAccount( int r) {
		return (EmailAccount) accounts.get(r);
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return accounts == null ? 0 : accounts.size();
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return columns[column].toString();
	}

	/**
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int column) {
		// The class comes from row 0. With no rows, getValueAt returns "", so both columns report
		// String until data loads. After that, column 1 reports Boolean, which JTable renders as a
		// check box.
		return getValueAt(0, column).getClass();
	}

	/**
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int column) {
		int rowCount = getRowCount();

		// Out-of-range rows yield an empty string instead of throwing, which getColumnClass
		// depends on while the table is empty.
		if (row < 0 || row >= rowCount)
			return "";

		EmailAccount account = (EmailAccount) accounts.get(row);

		switch (column) {
		case 0: {
			return account.toString();
		}
		case 1: {
			return Boolean.valueOf(account.enabled);
		}
		}

		return "";
	}

	/**
	 * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object value, int row, int column) {
		EmailAccount account = (EmailAccount) accounts.get(row);

		switch (column) {
		case 1: {
			// Only column 1 is editable, so other columns never reach here; the panel marks the
			// account changed and syncs the toggle and date pickers.
			panel.setAccountEnabled(account, ((Boolean) value).booleanValue());
			break;
		}
		}
	}

}
