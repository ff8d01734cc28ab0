/*
 * Table model of the user's filter rules, one rule a row, each with its conditions and actions.
 * load starts FilterLoader on the thread pool to fill the condition and action lists, then waits
 * on loadWaiter, which FilterLoader sets done when it finishes. Only then does load query the
 * rules, attach conditions and actions by code, and swap in the new list. A Swing-thread table
 * refresh follows. editRule builds the modal editor dialog used by FilterRulesPanel.
 */
package app.filters.ui;

import app.messenger.ui.MessageController;

import com.uvc.CompletionCallback;
import com.uvc.database.ResultSetInterface;
import com.uvc.utils.LocaleUtils;

import core.FilterRuleStore;
import model.FilterCondition;
import rules.FilterAction;
import rules.FilterRule;
import rules.FilterType;
import shared.data.FilterQuery;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The user's filter rules, one a row, each with its conditions and actions. load reads the
 * conditions and actions through FilterLoader, then the rules, and waits until it is done.
 */
public class FilterTableModel extends AbstractTableModel
{
    final MessageController panel;
    /**
     * Shared with FilterLoader: load clears it and FilterLoader sets it done after both of its
     * queries.
     */
    final CompletionCallback loadWaiter = new CompletionCallback();
    /**
     * Replaced as a whole by load rather than changed in place.
     */
    ArrayList rules = new ArrayList();

    public FilterTableModel(MessageController panel)
    {
        this.panel = panel;
    }

    /**
     * Reads the conditions and actions again; waits at most timeoutMillis for them.
     */
    public boolean load(int timeoutMillis)
    {
        ArrayList newConditions = new ArrayList();
        ArrayList newActions = new ArrayList();
        // Cleared before the loader starts, so a done flag from an earlier load cannot end this
        // wait early.
        loadWaiter.setDone(false);
        panel.application.getThreadPool().invokeInBackground(new FilterLoader(this, newConditions, newActions));
        boolean done = loadWaiter.waitFor(timeoutMillis);
        // On timeout the old rules stay and false is returned.
        if (done)
        {
            ArrayList newRules = new ArrayList();
            ResultSetInterface rs = new FilterQuery(3, panel.session.getUserIDCode(), 100, panel.application).execute();
            while (rs != null && rs.moveNext())
            {
                // Column 2 indexes FilterType.values(). A nonzero column 3 gives the boolean
                // argument, and columns 4 and 5 are passed as longs.
                FilterRule rule = new FilterRule(rs.getLong(0), rs.getStringNoNull(1), FilterType.values()[rs.getShort(2)], null, rs.getLong(4),
                        rs.getLong(5), rs.getShort(3) != 0);
                rule.linkedFolders = rs.getStringNoNull(6);
                for (Iterator c = newConditions.iterator(); c.hasNext();)
                {
                    FilterCondition condition = (FilterCondition)c.next();
                    // Matches by code: a condition with filterCode 7 joins the rule whose id is 7.
                    // Conditions matching no rule are dropped.
                    if (condition.filterCode == rule.id)
                        rule.conditions.add(condition);
                }
                for (Iterator a = newActions.iterator(); a.hasNext();)
                {
                    FilterAction action = (FilterAction)a.next();
                    if (action.ownerCode == rule.id)
                        rule.actions.add(action);
                }
                newRules.add(rule);
            }
            if (rs != null)
                rs.close();
            rules = newRules;
            // The table is told of the change on the Swing thread, because load runs on a
            // background thread.
            SwingUtilities.invokeLater(this::fireTableDataChanged);
        }
        return done;
    }

    public int getRowCount()
    {
        return rules.size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public String getColumnName(int column)
    {
        return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Filter_Name");
    }

    public Object getValueAt(int row, int column)
    {
        // The column is ignored; each row has exactly one column.
        return rules.get(row);
    }

    /**
     * The rules read by load, each with its conditions and actions.
     */
    public FilterRule[] getRules()
    {
        return (FilterRule[])rules.toArray(new FilterRule[rules.size()]);
    }

    /**
     * Shows rule (null: a new one) in the rule editor. OK saves a changed rule through
     * GV_Filters_470 and has the rules read again; a rule that cannot be saved keeps the editor open.
     */
    public static void editRule(final MessageController controller, FilterRule rule)
    {
        final RuleEditPanel editor = new RuleEditPanel(controller, rule, true, controller.application);
        final JDialog dialog = new JDialog(controller.application.getMainWindow(),
                LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Rules_and_Filters"), true);
        JButton ok = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "OK"));
        ok.addActionListener(e -> {
            // If doOk returns false, nothing is saved and the dialog closes. If it returns true,
            // the dialog closes only when the save succeeds.
            if (!editor.doOk(true) || FilterRuleStore.save(editor.getRule(), controller.application.getGlobalPool()))
            {
                controller.loadFilterRules();
                dialog.dispose();
            }
        });
        JButton cancel = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Cancel"));
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(editor, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Called before packing, so the editor can set itself up before the dialog is sized.
        editor.componentShown();
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(controller.application.getMainWindow());
        dialog.setVisible(true);
    }
}
