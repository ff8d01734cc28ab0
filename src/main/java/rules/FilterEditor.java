package rules;

import com.uvc.core.AbstractApplication;
import com.uvc.utils.LocaleUtils;

import model.AbstractRuleTableModel;
import model.ColumnDef;
import model.FilterCondition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.EventObject;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import com.uvc.ui.DatePicker;

/**
 * The editor of a filter rule's conditions: a table of conditions with buttons to add and
 * remove one. Edits go to copies until save.
 */
public class FilterEditor extends JPanel {

	private final FilterRule rule;
	private final AbstractRuleTableModel model;
	private final JTable table;

	/** The two unused arguments are the owner window and the listener of other editors. */
	public FilterEditor(FilterRule rule, AbstractRuleTableModel model, Object owner, Object listener, AbstractApplication app){
		super(new BorderLayout());
		this.rule = rule;
		this.model = model;
		model.setRows(rule.conditions);
		table = new JTable(model);
		table.setRowHeight(table.getFont().getSize() + 8);
		table.setDefaultEditor(Object.class, new ConditionCellEditor());
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
		JButton add = new JButton(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "New_Condition"));
		add.addActionListener(e -> {
			ColumnDef[] columns = this.model.getColumns();
			this.model.addRow(new FilterCondition(0, this.rule.id, columns.length > 0 ? columns[0].id : 0, 0, "", ""));
		});
		JButton remove = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
		remove.addActionListener(e -> {
			if(table.isEditing()){
				table.getCellEditor().cancelCellEditing();
			}
			if(table.getSelectedRow() >= 0){
				this.model.removeRow(table.getSelectedRow());
			}
		});
		buttons.add(add);
		buttons.add(remove);
		add(buttons, BorderLayout.SOUTH);
	}

	/** Ends a running edit; true when the conditions differ from the rule's. */
	public boolean refresh(){
		if(table.isEditing()){
			table.getCellEditor().stopCellEditing();
		}
		return model.isChanged();
	}

	/** With save set, the edited conditions become the rule's. */
	public void save(boolean save){
		refresh();
		if(save){
			rule.conditions = new ArrayList(model.getRows());
		}
	}

	/** Edits a cell with the component the model gives, or a text field. */
	private class ConditionCellEditor extends AbstractCellEditor implements TableCellEditor {

		private final JTextField textField = new JTextField();
		private Component editor;

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
			editor = model.getEditorComponent(model.getCondition(row), column);
			if(editor == null){
				textField.setText(model.getCondition(row).getValue());
				editor = textField;
			}
			return editor;
		}

		public Object getCellEditorValue(){
			if(editor instanceof JComboBox){
				return ((JComboBox) editor).getSelectedItem();
			}
			if(editor == textField){
				return textField.getText();
			}
			return editor instanceof DatePicker ? ((DatePicker) editor).getCalendar() : null;
		}

		public boolean isCellEditable(EventObject event){
			return true;
		}
	}
}
