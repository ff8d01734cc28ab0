/*
 * Holds the action rows being edited and maps each FilterAction to two columns: the action name
 * and its value. Choosing a type in the action column is checked against the panel's
 * allowsMultiple table, and a duplicate that is not allowed is stored as type -1 and shown blank.
 * Value edits for folder, template and category actions are read from the panel's shared value
 * combo and encoded as text. Actions removed from the table are gathered separately so that a save
 * can delete the stored ones.
 */
package app.filters.ui;

import com.uvc.data.CategoryData;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import rules.FilterAction;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageData;
import com.uvc.ui.table.ColumnTypeProvider;
import com.uvc.ui.table.ColumnSpec;

class RuleTableModel extends ColumnTypeProvider {
    /**
     * Column 0 shows the action name and column 1 its value; setValueAt and getDisplayValue switch
     * on these same indexes.
     */
    final ColumnSpec[] columns = {
            new ColumnSpec("Resources/Messenger/LocaleInfo", "Action", 100, 10,
                true),
            new ColumnSpec("Resources/LocaleInfo", "RuleValue", 150, 10, true)
        };
    /**
     * Only actions that were already stored (dbCode not 0) are collected here.
     */
    private ArrayList removedActions;
    private FilterAction tmp = new FilterAction();
    final RuleEditPanel owner;

    RuleTableModel(RuleEditPanel owner) {
        // Needs owner.ruleTable to be set already, which componentShown does before creating this
        // model.
        super(owner.ruleTable);
        this.owner = owner;
        removedActions = new ArrayList();
        this.setRows(new ArrayList());
    }

    void setRemovedActions(ArrayList list) {
        removedActions = list;
    }

    ArrayList getRemovedActions() {
        return removedActions;
    }

    /**
     * If another row already uses the default type and that type may appear only once, the new row
     * falls back to type 1 (copy), which allowsMultiple permits any number of times.
     */
    void addNewAction() {
        FilterAction action = new FilterAction();

        if (!isValueAllowed(action, action.actionType)) {
            action.actionType = 1;
        }

        getRows().add(action);

        int sz = getRows().size();
        // After the row is inserted it is selected and scrolled into view.
        this.notifyRowsInserted(sz - 1, sz - 1);
        owner.ruleTable.setRowSelectionInterval(sz - 1, sz - 1);

        Rectangle rect1 = owner.ruleTable.getCellRect(sz - 1, 0, false);

        if (rect1 != null) {
            owner.ruleTable.scrollRectToVisible(rect1);
        }
    }

    /**
     * A row that was never stored (dbCode 0) is simply dropped; a stored one is also kept for
     * deletion on save.
     */
    void removeAction(FilterAction action) {
        getRows().remove(action);

        if (action.dbCode != 0) {
            removedActions.add(action);
        }

        this.fireTableDataChanged();
    }

    FilterAction getAction(int index) {
        return (FilterAction) getRows().get(index);
    }

    public int getRowCount() {
        return getRows() == null ? 0 : getRows().size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    public String getColumnName(int index) {
        return columns[index].toString();
    }

    public Class getColumnClass(int columnIndex) {
        return getValueAt(0, columnIndex).getClass();
    }

    /**
     * The action column is always editable; the value column is editable only for types up to 3
     * (including -1) and type 8.
     */
    public boolean isCellEditable(int row, int col) {
        if (col == 0) {
            return true;
        }
        
        FilterAction rule = (FilterAction) getRows().get(row);

        return ((rule.actionType <= 3) || (rule.actionType == 8));
    }

    /**
     * True when the type may appear more than once, or when no row other than the given action
     * already uses it.
     */
    private boolean isValueAllowed(FilterAction action, int currentAction) {
        if (owner.allowsMultiple[currentAction]) {
            return true;
        }

        for (Iterator rule = getRows().iterator(); rule.hasNext();) {
            FilterAction a = (FilterAction) rule.next();

            if ((a != action) && (a.actionType == currentAction)) {
                return false;
            }
        }

        return true;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        FilterAction action = (FilterAction) getRows().get(rowIndex);

        switch (columnIndex) {
        case 0:

            // The new type comes from the action combo's selected index, not from aValue.
            int caction = owner.actionCombo.getSelectedIndex();

            if (action.actionType != caction) {
                action.changed = true;
                // A type that would duplicate an existing single-use action becomes -1, e.g.
                // picking Move on a second row when another row already moves; the old value is
                // cleared either way.
                action.actionType = (isValueAllowed(action,
                        caction))
                    ? caction : (-1);
                action.value = "";

                owner.ruleTable.repaint();
            }

            break;

        case 1:

            // A row with a rejected type (-1) takes no value.
            if (action.actionType == -1) {
                return;
            }

            action.changed = true;

            if ((action.actionType == 0) || (action.actionType == 1)) { // folder
                FolderNode f = (FolderNode) owner.valueCombo.getSelectedItem();

                if (f != null) {
                    // Folders are encoded as "type\tcode", e.g. type 0 and code 42 become "0\t42",
                    // the format findFolder parses.
                    action.value = Integer.toString(f.getFolderData().getType()) +
                        '\t' + Integer.toString(f.getFolderData().getFolderCode());
                }
            } else if (action.actionType == 3) { // reply template
                MessageData label = (MessageData) owner.valueCombo.getSelectedItem();

                if (label != null) {
                    action.value = Integer.toString(label.getDBCode());
                }
            } else if (action.actionType == 8) { // category
                CategoryData category = (CategoryData) owner.valueCombo.getSelectedItem();

                if (category != null) {
                    action.value = category.toString();
                }
            } else {
                // Types without a special editor keep the text typed into the cell.
                action.value = aValue.toString();
            }

            break;
        }
    }

    public Object getDisplayValue(Object o, int columnIndex) {
        FilterAction action = (FilterAction) o;

        // A rejected-type row shows blank in both columns.
        if (action.actionType == -1) {
            return "";
        }

        switch (columnIndex) {
        case 0:
            return owner.actionNames[action.actionType];

        case 1:

            if ((action.actionType == 0) || (action.actionType == 1)) {
                // folder
                FolderNode f = owner.findFolder(action.value);

                // If the stored folder no longer matches, execution falls through and the raw
                // "type\tcode" value is shown.
                if (f != null) {
                    return f.toString();
                }
            } else if (action.actionType == 3) { // reply template
                MessageData label = owner.findLabel(action.value);

                if (label != null) {
                    return label.toString();
                }

                return "";
            } else if ((action.actionType > 3) && (action.actionType != 8)) {
                return "";
            }

            return action.value;

        default:
            return "";
        }
    }
}
