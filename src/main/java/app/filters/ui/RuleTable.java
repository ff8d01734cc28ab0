/*
 * Customises the editor for the action table: when the value column is edited, the action's type
 * decides whether the shared value combo is filled with the user's folders, the templates or the
 * inbox categories. Every other cell, and value cells of the remaining types, goes through the
 * normal editor path with a few adjustments. The combo is prepared here but its selection is read
 * back by RuleTableModel.setValueAt, so the two classes depend on each other.
 */
package app.filters.ui;

import com.uvc.data.CategoryData;
import com.uvc.ui.BaseTable;
import com.uvc.ui.ListComboBoxModel;
import com.uvc.ui.MaxLengthDocument;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import rules.FilterAction;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageData;

class RuleTable extends BaseTable {
    /**
     * Shared by every text-field editor in this table, so each typed value is held to 200
     * characters.
     */
    private MaxLengthDocument textDocument = new MaxLengthDocument(200, false);
    /**
     * Supplies the table model, the value combo, the mail context and the folder and template
     * lookups.
     */
    final RuleEditPanel owner;

    RuleTable(RuleEditPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        TableModel model = getModel();

        // The action column, or any model other than the panel's own, takes the generic path
        // instead of the type-specific value editors.
        if ((model != owner.tableModel) || (column != 1)) {
            Object value = getValueAt(row, column);
            Component component = editor.getTableCellEditorComponent(this, value,
                    isCellSelected(row, column), row, column);

            if (component instanceof JComponent) {
                JComponent jComponent = (JComponent) component;

                // Sets focus to move back to the table only where the editor component has no next
                // component set.
                if (jComponent.getNextFocusableComponent() == null) {
                    jComponent.setNextFocusableComponent(this);
                }
            }

            if (component instanceof JTextField) {
                if (((JTextField) component).getDocument() != textDocument) {
                    ((JTextField) component).setDocument(textDocument);
                }

                ((JTextField) component).setText(value.toString());
            } else if (component instanceof JComboBox) {
                // The action combo opens on the row's current type; a type of -1 leaves it with no
                // selection.
                if (model == owner.tableModel) {
                    FilterAction filterAction = owner.tableModel.getAction(row);
                    ((JComboBox) component).setSelectedIndex(filterAction.actionType);
                }
            } else if (component instanceof JSlider) {
                ((JSlider) component).setValue(((Number) value).intValue());
                component.repaint();
            }

            return component;
        }

        FilterAction filterAction = owner.tableModel.getAction(row);

        // Only types 0, 1, 3 and 8 get the value combo; any other type, including -1 for a
        // rejected duplicate, falls to default and uses the text editor.
        switch (filterAction.actionType) {
        case 0: // move
        case 1:
            // copy

            ArrayList folders = new ArrayList();

            for (Iterator i = owner.mailContext.getFolders().iterator();
                    i.hasNext();) {
                FolderNode f = (FolderNode) i.next();

                // Only folders that belong to the current user and have type 0 are offered as move
                // or copy targets.
                if ((f.getFolderData().getUserCode() == owner.app.getGlobalPool()
                                                               .getUserIDCode()) &&
                        (f.getFolderData().getType() == 0)) {
                    folders.add(f);
                }
            }

            owner.valueCombo.setModel(new ListComboBoxModel(folders));

            // Preselects the folder stored as "type\tcode"; when the stored key matches no folder,
            // the combo keeps whatever selection its new model gives it.
            FolderNode f = owner.findFolder(filterAction.value);

            if (f != null) {
                owner.valueCombo.setSelectedItem(f);
            }

            return owner.valueCombo;

        case 3: // reply with template

            List labels = owner.mailContext.getTemplates();
            owner.valueCombo.setModel(new ListComboBoxModel(labels.toArray(), true));

            // The stored value is a template DB code, which findLabel turns back into the template
            // object.
            MessageData label = owner.findLabel(filterAction.value);

            if (label != null) {
                owner.valueCombo.setSelectedItem(label);
            }

            return owner.valueCombo;

        case 8: // apply category

            CategoryData[] categories = owner.app.getUserPreferenceData()
                                                 .getCategoryData(CategoryData.ViewType.INBOX);
            owner.valueCombo.setModel(new ListComboBoxModel(categories, true));

            String stringValue = filterAction.value;

            // Categories are stored by name and matched ignoring case, e.g. a stored "work"
            // selects a category shown as "Work".
            if ((stringValue != null) && (stringValue.length() > 0)) {
                for (int i = 0; i < categories.length; i++) {
                    if (stringValue.equalsIgnoreCase(categories[i].toString())) {
                        owner.valueCombo.setSelectedIndex(i);

                        break;
                    }
                }
            }

            return owner.valueCombo;

        default:

            // Same handling as the generic path above, used for value cells of types with no
            // special editor.
            Object value = getValueAt(row, column);

            Component component = editor.getTableCellEditorComponent(this, value,
                    isCellSelected(row, column), row, column);

            if (component instanceof JComponent) {
                JComponent jComponent = (JComponent) component;

                if (jComponent.getNextFocusableComponent() == null) {
                    jComponent.setNextFocusableComponent(this);
                }
            }

            if (component instanceof JTextField) {
                if (((JTextField) component).getDocument() != textDocument) {
                    ((JTextField) component).setDocument(textDocument);
                }

                ((JTextField) component).setText(value.toString());
            } else if (component instanceof JComboBox) {
                if (model == owner.tableModel) {
                    filterAction = owner.tableModel.getAction(row);
                    ((JComboBox) component).setSelectedIndex(filterAction.actionType);
                }
            } else if (component instanceof JSlider) {
                ((JSlider) component).setValue(((Number) value).intValue());
                component.repaint();
            }

            return component;
        }
    }
}
