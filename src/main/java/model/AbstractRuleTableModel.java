package model;

import com.uvc.ui.DatePicker;
import com.uvc.utils.LocaleUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

/**
 * The table of a rule's conditions: column 0 the field (a ColumnDef of getColumns), 1 the
 * operator, 2 the value. Subclasses give the fields and may change how values are shown and
 * edited.
 */
public abstract class AbstractRuleTableModel extends AbstractTableModel {

	private static final String BUNDLE = "Resources/Messenger/LocaleInfo";
	private static final String[] TEXT_OPERATORS = {"contains", "does_not_contain", "is", "is_not", "begins_with", "ends_with", "is_user", "is_not_user"};
	private static final String[] NUMBER_OPERATORS = {"equals", "does_not_equal", "is_greater_than", "is_less_than"};
	private static final String[] DATE_OPERATORS = {"is_on", "is_not_on", "is_after", "is_before"};
	private static final String[] CHOICE_OPERATORS = {"is", "is_not"};

	/** The editor of choices and the operator column. */
	protected JComboBox comboBox = new JComboBox();
	protected DatePicker datePicker = new DatePicker();
	private ArrayList rows = new ArrayList();
	private boolean changed;

	public abstract ColumnDef[] getColumns();

	/** Edits copies of the conditions. */
	public void setRows(List conditions){
		rows = new ArrayList();
		for(Iterator it = conditions.iterator(); it.hasNext();){
			rows.add(((FilterCondition) it.next()).clone());
		}
		changed = false;
		fireTableDataChanged();
	}

	public ArrayList getRows(){
		return rows;
	}

	/** True when a condition was added, removed or edited since setRows. */
	public boolean isChanged(){
		return changed;
	}

	public void addRow(FilterCondition condition){
		rows.add(condition);
		changed = true;
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public void removeRow(int row){
		rows.remove(row);
		changed = true;
		fireTableRowsDeleted(row, row);
	}

	public int getRowCount(){
		return rows.size();
	}

	public int getColumnCount(){
		return 3;
	}

	public String getColumnName(int column){
		return LocaleUtils.getString(BUNDLE, column == 0 ? "Field" : column == 1 ? "Condition" : "Value");
	}

	public FilterCondition getCondition(int row){
		return (FilterCondition) rows.get(row);
	}

	/** The field of the condition, or null when getColumns has none of its type. */
	public ColumnDef findColumn(FilterCondition condition){
		ColumnDef[] columns = getColumns();
		for(int i = 0; i < columns.length; i++){
			if(columns[i].id == condition.fieldType){
				return columns[i];
			}
		}
		return null;
	}

	/** The names of the operators of a kind of value. */
	public String[] getOperators(ColumnType type){
		String[] keys = type == ColumnType.NUMBER ? NUMBER_OPERATORS : type == ColumnType.DATE ? DATE_OPERATORS : type == ColumnType.CHOICE ? CHOICE_OPERATORS : type == ColumnType.ADDRESS ? TEXT_OPERATORS : Arrays.copyOf(TEXT_OPERATORS, 6);
		String[] names = new String[keys.length];
		for(int i = 0; i < keys.length; i++){
			names[i] = LocaleUtils.getString(BUNDLE, keys[i]);
		}
		return names;
	}

	public Object getValueAt(int row, int column){
		FilterCondition condition = getCondition(row);
		ColumnDef field = findColumn(condition);
		if(column == 0){
			return field;
		}
		if(column == 1){
			String[] operators = getOperators(field != null ? field.type : ColumnType.TEXT);
			return condition.operator >= 0 && condition.operator < operators.length ? operators[condition.operator] : "";
		}
		return getDisplayValue(condition);
	}

	public boolean isCellEditable(int row, int column){
		return isCellEditable(getCondition(row), row, column);
	}

	public void setValueAt(Object value, int row, int column){
		FilterCondition condition = getCondition(row);
		if(column == 0){
			if(value instanceof ColumnDef && ((ColumnDef) value).id != condition.fieldType){
				condition.fieldType = ((ColumnDef) value).id;
				condition.operator = 0;
				condition.setValue("");
			}
		}else if(column == 1){
			if(comboBox.getSelectedIndex() >= 0){
				condition.operator = comboBox.getSelectedIndex();
			}
		}else if(!acceptValue(condition, value) || !applyEditedValue(condition, value)){
			return;
		}
		changed = true;
		fireTableRowsUpdated(row, row);
	}

	/** The field and operator can always be edited, the value when it has an editor. */
	public boolean isCellEditable(FilterCondition condition, int row, int column){
		return column < 2 || isRegularColumn(condition, column);
	}

	public String getDisplayValue(FilterCondition condition){
		return condition.getValue();
	}

	/** False when value cannot be taken for the condition. */
	public boolean acceptValue(FilterCondition condition, Object value){
		return true;
	}

	/** Stores the edited value in the condition; true when it was taken. */
	public boolean applyEditedValue(FilterCondition condition, Object value){
		condition.setValue(value != null ? value.toString() : "");
		return true;
	}

	/**
	 * The editor of a cell: the field or operator choice for columns 0 and 1; null leaves the
	 * value to a plain text field.
	 */
	public Component getEditorComponent(FilterCondition condition, int column){
		if(column == 0){
			comboBox.setModel(new DefaultComboBoxModel(getColumns()));
			comboBox.setSelectedItem(findColumn(condition));
			return comboBox;
		}
		if(column == 1){
			ColumnDef field = findColumn(condition);
			comboBox.setModel(new DefaultComboBoxModel(getOperators(field != null ? field.type : ColumnType.TEXT)));
			comboBox.setSelectedIndex(Math.min(condition.operator, comboBox.getItemCount() - 1));
			return comboBox;
		}
		return null;
	}

	/** True when the column's value is edited as text. */
	public boolean isRegularColumn(FilterCondition condition, int column){
		return true;
	}
}
