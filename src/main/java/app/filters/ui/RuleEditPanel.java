/*
 * Lets the user edit one mail filter rule: its name, its conditions (through a FilterEditor) and
 * an ordered list of actions (through a RuleTable backed by a RuleTableModel). Nothing is built
 * until componentShown first runs, and every later method returns early or does nothing until that
 * has happened. The action table works on cloned copies of the rule's action lists, so the rule
 * itself only changes when doOk(true) writes the name, conditions and lists back. RuleTable and
 * RuleTableModel reach back into this panel for the shared combo boxes, the action names and the
 * folder and template lookups.
 */
package app.filters.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.HeaderLabel;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.CategoryTable;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.Dialogs;
import com.uvc.ui.HeaderSeparator;
import com.uvc.ui.ListComboBoxModel;
import com.uvc.ui.TableTextField;
import com.uvc.ui.list.IconListCellRenderer;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;
import resources.LocaleBundles;
import rules.FilterAction;
import rules.FilterEditor;
import rules.FilterRule;
import rules.FilterType;
import app.messenger.ui.MessageController;
import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageData;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel is registered as the listener for both toolbar buttons and for the action table's row
 * selection.
 */
public class RuleEditPanel extends AbstractDetailPanel implements ActionListener, ListSelectionListener {
    /**
     * Created in componentShown; RuleTable and RuleTableModel read it directly, so it is null
     * until the panel is first shown.
     */
    RuleTableModel tableModel;
    MessageController mailContext;
    private FilterEditor ruleEditor;
    /**
     * Null when the panel is opened for a new filter; componentShown then replaces it with a fresh
     * rule.
     */
    private FilterRule rule;
    AbstractApplication app;
    /**
     * When true, a successful save that found changes immediately runs the saved rule through
     * RuleRunner.
     */
    private boolean runAfterSave;
    /**
     * Set once by componentShown; hasChanges, doOk and resetRuleEditor check it because every UI
     * field is null before then.
     */
    private boolean initialized = false;
    RuleTable ruleTable;
    /**
     * Editor for the action column; its item indexes are the same numbers stored in
     * FilterAction.actionType.
     */
    JComboBox actionCombo;
    /**
     * One combo reused as the value editor for folder, template and category actions; RuleTable
     * refills its model before each edit.
     */
    JComboBox valueCombo;
    private ResourceBundle bundle = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
    /**
     * Indexed by FilterAction.actionType, so the order here fixes the meaning of each stored
     * action number, e.g. 0 is move, 3 is reply with template, 8 is apply category.
     */
    String[] actionNames = {
        bundle.getString("Move_Message_To_Folder"),
        bundle.getString("Copy_Message_To_Folder"),
        bundle.getString("Forward_Message"),
        bundle.getString("Reply_with_Template"),
        bundle.getString("Mark_as_Read"),
        bundle.getString("Mark_as_Unread"),
        bundle.getString("Delete_Message"),
        bundle.getString("Flag_for_Follow_up"),
        bundle.getString("Apply_Category"),
        bundle.getString("Mark_as_Junk"), bundle.getString("Mark_as_Not_Junk")
    };
    // per action type: whether a rule may contain that action more than once
    boolean[] allowsMultiple = {
        false, true, false, true, false, false, false, false, false, false,
        false
    };
    /**
     * Template list fetched on the first findLabel call and reused by every later lookup from this
     * panel.
     */
    private List cachedLabels;
    private ButtonGroup buttonGroup;
    private JButton newButton;
    private JButton deleteButton;
    private JTextField nameField;
    private JLabel rulesHeader;
    private JLabel nameLabel;
    private JLabel actionsLabel;
    private JLabel conditionsLabel;
    private JPanel headerPanel;
    private JPanel buttonPanel;
    private JPanel actionsPanel;
    private JScrollPane tableScroll;
    private JSeparator separator;

    /**
     * Only stores the arguments and a preferred size; building the UI waits for componentShown.
     */
    public RuleEditPanel(MessageController mailContext, FilterRule rule,
        boolean runAfterSave, AbstractApplication app) {
        this.mailContext = mailContext;
        this.rule = rule;
        this.runAfterSave = runAfterSave;
        this.app = app;
        setPreferredSize(new Dimension(640, 340));
    }

    FilterRule getRule() {
        return rule;
    }

    /**
     * Places the header, name field, conditions area, action buttons and action table on a
     * GridBagLayout; the gridy values order them top to bottom as header, name, conditions label,
     * conditions editor, actions label with buttons, and table.
     */
    private void buildUi() {
        buttonGroup = new ButtonGroup();
        headerPanel = new CustomPanel();
        rulesHeader = new HeaderLabel(6);
        separator = new HeaderSeparator(5);
        buttonPanel = new CustomPanel();
        deleteButton = new com.uvc.ui.ActionButton();
        newButton = new com.uvc.ui.ActionButton();
        actionsPanel = new JPanel();
        tableScroll = new JScrollPane();
        nameLabel = new JLabel();
        nameField = new JTextField();
        actionsLabel = new JLabel();
        conditionsLabel = new JLabel();

        setLayout(new GridBagLayout());

        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        headerPanel.setLayout(new BorderLayout(0, 10));

        rulesHeader.setText(bundle.getString("Rules_and_Filters"));
        rulesHeader.setVerticalTextPosition(SwingConstants.BOTTOM);
        headerPanel.add(rulesHeader, BorderLayout.NORTH);
        headerPanel.add(separator, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // A gridwidth of 0 (REMAINDER) lets the header span every column of the grid.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(headerPanel, gridBagConstraints);

        buttonPanel.setLayout(new GridLayout(1, 0, 5, 0));
        deleteButton.setIcon(new ImageIcon(getClass()
                .getResource("/Icons/delete16.gif")));
        // Stays disabled until valueChanged sees a selected row.
        deleteButton.setEnabled(false);
        buttonPanel.add(deleteButton);
        buttonPanel.add(newButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        add(buttonPanel, gridBagConstraints);

        actionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        actionsPanel.setLayout(new BoxLayout(actionsPanel, BoxLayout.LINE_AXIS));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 0.5;
        add(actionsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        add(tableScroll, gridBagConstraints);

        nameLabel.setText(bundle.getString("Filter_Name"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(nameLabel, gridBagConstraints);

        nameField.setColumns(15);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 5, 0, 10);
        add(nameField, gridBagConstraints);

        actionsLabel.setText(bundle.getString("Perform_these_actions:"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_START;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        add(actionsLabel, gridBagConstraints);

        conditionsLabel.setText(bundle.getString("For_incoming_messages_that:"));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(conditionsLabel, gridBagConstraints);
    }

    /**
     * Runs its body only on the first call, so showing the panel again does not rebuild the UI or
     * reload the action rows.
     */
    public void componentShown() {
        if (initialized) {
            return;
        }

        initialized = true;

        // A new rule gets empty condition and removed-action lists, so the clone calls below have
        // lists to copy.
        if (rule == null) {
            rule = new FilterRule(0, LocaleUtils.getString("Resources/LocaleInfo",
                        "New_Filter"), FilterType.DEFAULT, null, 0, 1, true);
            rule.conditions = new ArrayList();
            rule.removedActions = new ArrayList();
        }

        buildUi();

        ruleEditor = new FilterEditor(rule,
                new FilterRuleTableModel(mailContext, false, app), null, null, app);
        actionsPanel.add(ruleEditor);

        // The table has to exist before the model, because the RuleTableModel constructor passes
        // owner.ruleTable to its superclass.
        ruleTable = new RuleTable(this);
        tableModel = new RuleTableModel(this);
        nameField.setText(rule.name);
        // Cloned lists let the user add and remove rows without touching the rule until doOk
        // copies them back.
        tableModel.setRows((ArrayList) rule.actions.clone());
        tableModel.setRemovedActions((ArrayList) rule.removedActions.clone());

        deleteButton.setAction(ActionFactory.createAction("Resources/MainPackage/LocaleInfo",
                "Delete", "DeleteTaskAction", this));
        newButton.setAction(ActionFactory.createAction("Resources/Messenger/LocaleInfo",
                "New_Action", "NewTaskAction", this));

        // Inside a dialog the header would repeat the window's own title, so it is hidden there.
        if (Dialogs.findWindow(this) instanceof JDialog) {
            headerPanel.setVisible(false);
        }

        ruleTable.setModel(tableModel);
        // Rows are 8 pixels taller than the font size, e.g. a 12-point font gives 20-pixel rows.
        ruleTable.setRowHeight(ruleTable.getFont().getSize() + 8);
        ruleTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        valueCombo = new CategoryTable();
        valueCombo.setRenderer(new IconListCellRenderer());
        actionCombo = new CategoryTable();
        actionCombo.setMaximumRowCount(12);
        actionCombo.setModel(new ListComboBoxModel(actionNames, true));

        // Column 0 picks the action type; RuleTableModel.setValueAt reads actionCombo's selected
        // index rather than the value the editor hands back.
        DefaultCellEditor ce = new DefaultCellEditor(actionCombo);
        ruleTable.getColumnModel().getColumn(0).setCellEditor(ce);

        TableTextField editor = new TableTextField(ruleTable);
        DefaultCellEditor textEditor = new DefaultCellEditor(editor);
        // A single click starts editing the value column; RuleTable.prepareEditor may hand back
        // valueCombo instead of this text field, depending on the action type.
        textEditor.setClickCountToStart(1);
        ruleTable.getColumnModel().getColumn(1).setCellEditor(textEditor);
        tableScroll.setViewportView(ruleTable);
        ruleTable.getSelectionModel().addListSelectionListener(this);

        applyComponentOrientation(mailContext.getComponentOrientation());
        validate();

        // A brand-new rule with no actions starts with one default action row, so the user has
        // something to fill in.
        if (rule.id == 0 && rule.actions.isEmpty()) {
            tableModel.addNewAction();
        }
    }

    /**
     * Reports whether the name, the conditions or any action differs from the loaded rule; it is
     * false before the panel has been built.
     */
    boolean hasChanges() {
        boolean changed = false;

        if (!initialized) {
            return changed;
        }

        // Ends an active cell edit first so its pending value reaches the model and is counted
        // below.
        if (ruleTable.isEditing()) {
            ruleTable.getCellEditor().stopCellEditing();
        }

        if (ruleEditor.refresh()) {
            changed = true;
        }

        // An action counts as changed when it was never stored (dbCode 0) or when setValueAt
        // marked it; the loop stops at the first such row.
        for (Iterator row = tableModel.getRows().iterator();
                row.hasNext() && !changed;) {
            FilterAction action = (FilterAction) row.next();
            changed |= ((action.dbCode == 0) || action.changed);
        }

        if (!tableModel.getRemovedActions().isEmpty()) {
            changed = true;
        }

        if (!nameField.getText().equals(rule.name)) {
            changed = true;
        }

        return changed;
    }

    /**
     * A cancel (save false) always succeeds; a save before the panel was built returns false, and
     * otherwise the result is whether anything changed.
     */
    public boolean doOk(final boolean save) {
        if (!save) {
            return true;
        }

        if (!initialized) {
            return false;
        }

        // Changes must be measured before the name is copied into the rule, since the name
        // comparison would otherwise always match.
        boolean changed = hasChanges();
        rule.name = nameField.getText();
        ruleEditor.save(save);
        rule.actions = (ArrayList) tableModel.getRows();
        rule.removedActions = tableModel.getRemovedActions();

        // Runs only the single edited rule, with an empty second list, and only when something
        // actually changed.
        if (changed && runAfterSave) {
            ArrayList rules = new ArrayList(1);
            rules.add(getRule());
            RuleRunner.run(rules, new ArrayList(0), app, mailContext);
        }

        return changed;
    }

    /**
     * Re-reads the conditions into the FilterEditor; before the panel is built there is nothing to
     * refresh.
     */
    void resetRuleEditor() {
        if (!initialized) {
            return;
        }

        ruleEditor.refresh();
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        // The command strings are the ones given to ActionFactory.createAction for the New and
        // Delete buttons in componentShown.
        if (cmd == "NewTaskAction") {
            // Cancels, rather than commits, an open edit before a new row is appended and
            // selected.
            if (ruleTable.isEditing()) {
                ruleTable.getCellEditor().cancelCellEditing();
            }

            tableModel.addNewAction();
        } else if (cmd == "DeleteTaskAction") {
            deleteSelectedRow(e);
        }
    }

    /**
     * Does nothing without a selected row; an open edit is cancelled so its value is not written
     * into the row being removed.
     */
    private void deleteSelectedRow(ActionEvent e) {
        int row = ruleTable.getSelectedRow();

        if (row < 0) {
            return;
        }

        if (ruleTable.isEditing()) {
            ruleTable.getCellEditor().cancelCellEditing();
        }

        // removeAction keeps stored actions in the removed list so that saving can delete them.
        FilterAction action = tableModel.getAction(row);
        tableModel.removeAction(action);
    }

    /**
     * Ignores intermediate selection events; getSelectedRow gives -1 when nothing is selected,
     * which disables the delete button.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        if (e.getSource() == ruleTable.getSelectionModel()) {
            int selectedCount = ruleTable.getSelectedRow();
            deleteButton.setEnabled(selectedCount >= 0);
        }
    }

    // key format: "<folder type>\t<folder code>"
    FolderNode findFolder(final String key) {
        // An empty key leaves type 0 and code 0 and is matched like any other key.
        int folderCode = 0;
        int folderType = 0;

        if (key.length() > 0) {
            // The key is split at the tab, e.g. "0\t42" gives folder type 0 and folder code 42,
            // the format RuleTableModel.setValueAt writes.
            String[] arr = StringUtils.split(key, '\t');
            folderType = NumberUtils.toInt(arr[0], 0);
            folderCode = NumberUtils.toInt(arr[1], 0);
        }

        ArrayList list = mailContext.getFolders();
        FolderNode res = null;

        // Returns the first folder owned by the current user whose type and code both match, or
        // null when none does.
        for (Iterator i = list.iterator(); i.hasNext() && (res == null);) {
            FolderNode f = (FolderNode) i.next();

            if ((f.getFolderData().getUserCode() == app.getGlobalPool().getUserIDCode()) &&
                    (f.getFolderData().getType() == folderType) &&
                    (f.getFolderData().getFolderCode() == folderCode)) {
                res = f;
            }
        }

        return res;
    }

    /**
     * Maps a stored template DB code, e.g. "17", to the matching template, or returns null when no
     * cached template has that code.
     */
    final MessageData findLabel(final String key) {
        MessageData res = null;
        int catCode = NumberUtils.toInt(key, 0);

        if (cachedLabels == null) {
            cachedLabels = mailContext.getTemplates();
        }

        for (int i = 0; (i < cachedLabels.size()) && (res == null); i++) {
            MessageData catBean = (MessageData) cachedLabels.get(i);

            if (catBean.getDBCode() == catCode) {
                res = catBean;
            }
        }

        return res;
    }
}
