/*
 * Redraws the whole permissions table and hides the busy spinner; it is scheduled with
 * invokeLater.
 */
package app.messenger;

class TableRefresher implements Runnable {
	final GroupPermissionsPanel panel;

	TableRefresher(GroupPermissionsPanel _pnl) {
		panel = _pnl;
	}

	@Override
    public void run() {
		panel.model.fireTableDataChanged();
		panel.busyIndicator.setVisible(false);
	}
}
