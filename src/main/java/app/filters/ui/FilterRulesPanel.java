/*
 * Lists the user's filter rules in a one-column table backed by FilterTableModel, with Edit and
 * Delete buttons. Edit hands the selected rule to FilterTableModel.editRule, which shows a modal
 * editor. Delete marks the rule deleted after the user confirms it, and a background task saves it
 * through FilterRuleStore and has the mail module read its rules again. After either button, the
 * table model is loaded again in the background. The page keeps no pending changes, so doOk and
 * isModified have nothing to do.
 */
package app.filters.ui;

import app.messenger.ui.MessageController;

import com.uvc.module.AbstractPreferencePanel;
import com.uvc.ui.Dialogs;
import com.uvc.utils.LocaleUtils;

import core.FilterRuleStore;
import rules.FilterRule;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Preference page that lists the user's filter rules (FilterTableModel). Edit opens the chosen
 * rule in the rule editor, which saves it on its OK; Delete removes the rule from the server at
 * once. Either way the mail module reads its rules again.
 */
public class FilterRulesPanel extends AbstractPreferencePanel implements ActionListener
{
    private final MessageController mail;
    final FilterTableModel ruleModel;
    JTable ruleTable;

    public FilterRulesPanel(MessageController mail)
    {
        this.mail = mail;
        ruleModel = new FilterTableModel(mail);
    }

    protected void initializeComponents()
    {
        ruleTable = new JTable(ruleModel);
        ruleTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton editButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Edit"));
        editButton.setActionCommand("EditAction");
        editButton.addActionListener(this);
        JButton deleteButton = new JButton(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete"));
        deleteButton.setActionCommand("DeleteAction");
        deleteButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(editButton);
        buttons.add(deleteButton);
        setLayout(new BorderLayout());
        add(new JScrollPane(ruleTable), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        applyComponentOrientation(parentDialog.getComponentOrientation());
        // load blocks for up to 45 seconds while waiting for FilterLoader, so it runs on the
        // thread pool instead of the Swing thread.
        mail.application.getThreadPool().invokeInBackground(() -> ruleModel.load(45000));
    }

    public void actionPerformed(ActionEvent e)
    {
        int row = ruleTable.getSelectedRow();
        // With no row selected, neither button does anything.
        if (row < 0)
            return;
        // Every column returns the whole FilterRule object.
        final FilterRule rule = (FilterRule)ruleModel.getValueAt(row, 0);
        if ("EditAction".equals(e.getActionCommand()))
        {
            // editRule shows a modal dialog, so this returns only after the editor closes.
            FilterTableModel.editRule(mail, rule);
        }
        else if (Dialogs.showConfirm(this, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Are_you_sure_you_would_like_to_continue?"),
                LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Delete")) == JOptionPane.YES_OPTION)
        {
            rule.deleted = true;
        }
        // Runs after Edit, after a confirmed Delete and after a declined Delete. Only a rule
        // marked deleted is saved here, and the table is read again in each case.
        mail.application.getThreadPool().invokeInBackground(() -> {
            if (rule.deleted && FilterRuleStore.save(rule, mail.application.getGlobalPool()))
                mail.loadFilterRules();
            ruleModel.load(45000);
        });
    }

    public boolean doOk(boolean bApply)
    {
        // Always accepts, because changes are saved at the moment they are made.
        return true;
    }

    public String getTitle()
    {
        return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Rules_and_Filters");
    }

    public boolean isModified(int type)
    {
        return false;
    }
}
