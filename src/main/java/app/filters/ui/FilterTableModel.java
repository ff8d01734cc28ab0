package app.filters.ui;

import app.messenger.ui.MessageController;

import com.uvc.CompletionCallback;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * The user's filter conditions, one a row, with the filter actions beside them. load fills both
 * lists through FilterLoader2 and waits until it is done.
 */
class FilterTableModel extends AbstractTableModel
{
    final MessageController panel;
    final CompletionCallback loadWaiter = new CompletionCallback();
    ArrayList conditions = new ArrayList();
    ArrayList actions = new ArrayList();

    FilterTableModel(MessageController panel)
    {
        this.panel = panel;
    }

    /**
     * Reads the conditions and actions again; waits at most timeoutMillis for them.
     */
    boolean load(int timeoutMillis)
    {
        ArrayList newConditions = new ArrayList();
        ArrayList newActions = new ArrayList();
        loadWaiter.setDone(false);
        panel.application.getThreadPool().invokeInBackground(new FilterLoader2(this, newConditions, newActions));
        boolean done = loadWaiter.waitFor(timeoutMillis);
        if (done)
        {
            conditions = newConditions;
            actions = newActions;
            fireTableDataChanged();
        }
        return done;
    }

    public int getRowCount()
    {
        return conditions.size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public Object getValueAt(int row, int column)
    {
        return conditions.get(row);
    }
}
