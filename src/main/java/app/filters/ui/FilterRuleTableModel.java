/*
 * Supplies the filter-rule table with its column set, display text and editors for filter
 * conditions, choosing behaviour by each condition's fieldType and operator. Address fields use a
 * user picker once the operator is 6 or more, the account field an account picker, the date field
 * the inherited date picker, and priority a list of localized names. getEditorComponent loads the
 * shared combo box, applyEditedValue reads the choice back, and getDisplayValue turns the stored
 * string into text, so all three must agree on how each fieldType stores its value.
 */
package app.filters.ui;

import model.AbstractRuleTableModel;
import model.ColumnDef;
import model.ColumnType;
import model.FilterCondition;
import model.UserAccessEntry;
import model.UserPreferences;

import app.messenger.ui.MessageController;

import resources.LocaleBundles;

import com.uvc.mail.EmailAccount;
import com.uvc.core.AbstractApplication;
import com.uvc.data.UserInfoData;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.widgets.ListComboModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

public class FilterRuleTableModel extends AbstractRuleTableModel
{

    public FilterRuleTableModel(MessageController registry, boolean flag, AbstractApplication application)
    {
        userList = null;
        messengerResources = LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");
        mainResources = LocaleBundles.getBundle("Resources/MainPackage/LocaleInfo");
        // Column ids match the fieldType values tested below; this basic set leaves out ids 10 and
        // 11, giving 11 columns.
        basicColumns = (new ColumnDef[] {
            new ColumnDef(messengerResources.getString("Subject"), 0, ColumnType.TEXT), new ColumnDef(messengerResources.getString("From"), 1, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Body"), 2, ColumnType.LONG_TEXT), new ColumnDef(messengerResources.getString("Mail_Account"), 3, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("Sent_Date"), 4, ColumnType.DATE), new ColumnDef(mainResources.getString("Priority"), 5, ColumnType.NUMBER), new ColumnDef(messengerResources.getString("To"), 6, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Cc"), 7, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Size"), 8, ColumnType.NUMBER), new ColumnDef(messengerResources.getString("Junk"), 9, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("Attachment"), 12, ColumnType.NUMBER)
        });
        // The basic set plus ids 10 and 11, giving 13 columns.
        extendedColumns = (new ColumnDef[] {
            new ColumnDef(messengerResources.getString("Subject"), 0, ColumnType.TEXT), new ColumnDef(messengerResources.getString("From"), 1, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Body"), 2, ColumnType.LONG_TEXT), new ColumnDef(messengerResources.getString("Mail_Account"), 3, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("Sent_Date"), 4, ColumnType.DATE), new ColumnDef(mainResources.getString("Priority"), 5, ColumnType.NUMBER), new ColumnDef(messengerResources.getString("To"), 6, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Cc"), 7, ColumnType.ADDRESS), new ColumnDef(messengerResources.getString("Size"), 8, ColumnType.NUMBER), new ColumnDef(messengerResources.getString("Junk"), 9, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("ShowRead"), 10, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("ShowFlagged"), 11, ColumnType.CHOICE), new ColumnDef(messengerResources.getString("Attachment"), 12, ColumnType.NUMBER)
        });
        accountRegistry = registry;
        this.application = application;
        useExtendedColumns = flag;
    }

    public ColumnDef[] getColumns()
    {
        if(!useExtendedColumns)
            return basicColumns;
        else
            return extendedColumns;
    }

    /**
     * For From, To and Cc conditions a cell is editable whenever exactly one of row and column is
     * 6 or more. For example, row 2 with column 7 gives true, while row 7 with column 7 defers to
     * the superclass. Other fieldTypes always defer.
     */
    @Override
    public boolean isCellEditable(FilterCondition filterCondition, int row, int column)
    {
        // field types 1, 6 and 7 are From, To and Cc
        if(filterCondition.fieldType != 1 && filterCondition.fieldType != 6 && filterCondition.fieldType != 7 || (row >= 6) == (column >= 6))
            return super.isCellEditable(filterCondition, row, column);
        else
            return true;
    }

    /**
     * Turns the stored string into table text; a failed lookup or parse shows an empty string
     * rather than an error.
     */
    public String getDisplayValue(FilterCondition condition)
    {
        if(condition.fieldType == 1 || condition.fieldType == 6 || condition.fieldType == 7)
        {
            // operators from 6 on compare against a user code
            if(condition.operator >= 6)
            {
                // The value holds a numeric user code, and a code not found in the user list shows
                // as empty.
                UserInfoData ui = findUserInfo(condition.getValue());
                if(ui != null)
                    return ui.toString();
                else
                    return "";
            }
        } else
        if(condition.fieldType == 3)
        {
            // The value is parsed as an account id, and unknown ids show as empty.
            EmailAccount ea = findAccount(condition.getValue());
            if(ea != null)
                return ea.toString();
            else
                return "";
        }
        if(condition.fieldType == 4)
        {
            try
            {
                Date date = condition.getDateValue();
                if(date == null)
                    return "";
                else
                    return LocaleUtils.getDateFormat(2).format(date);
            }
            catch(Throwable t)
            {
                return "";
            }
        }
        if(condition.fieldType == 5)
        {
            try
            {
                // -1 means no priority; any other value indexes MessagePriorityText, so 1 shows
                // the second name, and an index past the end is caught and shows as empty.
                int priority = condition.getIntValue();
                if(priority == -1)
                    return "";
                else
                    return LocaleBundles.getStringArray("MessagePriorityText")[priority];
            }
            catch(Throwable t)
            {
                return "";
            }
        } else
        {
            // Reached by address fields with an operator below 6 and by any fieldType not handled
            // above.
            return condition.getValue();
        }
    }

    /**
     * Only after the superclass accepts does it force Size and Attachment conditions (fieldType 8
     * and 12) to operator 2 and operand "0". For example, a fieldType 12 condition arriving with
     * operator 4 leaves with operator 2.
     */
    @Override
    public boolean acceptValue(FilterCondition condition, Object value)
    {
        if(!super.acceptValue(condition, value))
            return false;
        if(condition.fieldType == 8 || condition.fieldType == 12)
        {
            condition.operator = 2;
            condition.operand = "0";
        }
        return true;
    }

    /**
     * Reads the shared editors back into the condition for the same cases getEditorComponent
     * builds, and hands other cases to the superclass. It must follow the matching
     * getEditorComponent call, since the combo box holds whichever model that call set last.
     */
    @Override
    public boolean applyEditedValue(FilterCondition condition, Object obj)
    {
        if(condition.fieldType == 1 || condition.fieldType == 6 || condition.fieldType == 7)
        {
            if(condition.operator >= 6)
            {
                Object selectedItem = comboBox.getSelectedItem();
                // With nothing selected the stored user code is kept.
                if(selectedItem != null)
                    condition.setValue(((UserInfoData)selectedItem).getUserCode());
                return true;
            }
        } else
        if(condition.fieldType == 3)
        {
            // Likewise, an empty selection keeps the stored account id.
            if(comboBox.getSelectedItem() != null)
            {
                EmailAccount account = (EmailAccount)comboBox.getSelectedItem();
                condition.setValue(account.accountId);
            }
            return true;
        }
        
        if(condition.fieldType == 4)
        {
            Calendar calendar = datePicker.getCalendar();
            // A cleared picker stores an empty string, which getDisplayValue shows as empty.
            if(calendar == null)
                condition.setValue("");
            else
                condition.setValue(calendar.getTime());
            return true;
        }
        if(condition.fieldType == 5)
        {
            // An empty selection stores -1, which getDisplayValue renders as empty text.
            condition.setValue(comboBox.getSelectedIndex());
            return true;
        } else
        {
            return super.applyEditedValue(condition, obj);
        }
    }

    /**
     * Columns 0 and 1 use the superclass editors. From column 2 on, the editor depends on the
     * condition, and null means no custom editor. Each branch reloads the shared combo box's
     * model, and a failure while loading is swallowed, so the component is still returned.
     */
    @Override
    public Component getEditorComponent(FilterCondition filterCondition, int column)
    {
        if(column >= 2)
        {
            if(filterCondition.fieldType == 1 || filterCondition.fieldType == 6 || filterCondition.fieldType == 7)
            {
                if(filterCondition.operator >= 6)
                {
                    try
                    {
                        // Called before the model is built because it fills userList on first use.
                        UserInfoData ui = findUserInfo(filterCondition.getValue());
                        comboBox.setModel(new ListComboModel(userList));
                        if(ui != null)
                            comboBox.setSelectedItem(ui);
                    }
                    catch(Throwable t) { }
                    return comboBox;
                }
            } else
            {
                if(filterCondition.fieldType == 3)
                {
                    try
                    {
                        EmailAccount emailAccount[] = accountRegistry.getAccounts();
                        comboBox.setModel(new ListComboModel(emailAccount, true));
                        EmailAccount ea = findAccount(filterCondition.getValue());
                        if(ea != null)
                            comboBox.setSelectedItem(ea);
                    }
                    catch(Throwable t) { }
                    return comboBox;
                }
                
                if(filterCondition.fieldType == 4)
                {
                    try
                    {
                        Date date = filterCondition.getDateValue();
                        datePicker.setDate(date);
                    }
                    catch(Throwable t) { }
                    return datePicker;
                }
                
                if(filterCondition.fieldType == 5)
                {
                    try
                    {
                        comboBox.setModel(new ListComboModel(LocaleBundles.getStringArray("MessagePriorityText"), true));
                        int index = filterCondition.getIntValue();
                        comboBox.setSelectedIndex(index);
                    }
                    catch(Throwable t) { }
                    return comboBox;
                } else
                {
                    return null;
                }
            }
            // Address fields with an operator below 6 get no custom editor.
            return null;
        } else
        {
            return super.getEditorComponent(filterCondition, column);
        }
    }

    /**
     * Rows 0 and 1 are always regular. From row 2 on, fieldTypes 9, 10 and 11 (Junk, ShowRead and
     * ShowFlagged in the column sets) are not.
     */
    public boolean isRegularColumn(FilterCondition filterCondition, int row)
    {
        if(row < 2)
            return true;
        else
            return filterCondition.fieldType != 9 && filterCondition.fieldType != 10 && filterCondition.fieldType != 11;
    }

    /**
     * Builds userList on the first call and reuses it afterwards, so later changes to users or
     * access entries are not picked up by this model.
     */
    private UserInfoData findUserInfo(String s)
    {
        if(userList == null)
        {
            userList = new ArrayList();
            // Other users are added only when this check passes; otherwise the list holds just the
            // current user.
            if(application.getUserPreferenceData().isGoldUser("GOLD1", false, null, null))
            {
                UserInfoData user[] = application.getMessengerModule().getUserInfoData(MessengerModuleInterface.UserInfoType.UVCLIST);
                UserAccessEntry uae[] = ((UserPreferences)application.getUserPreferenceData()).getUserAccessEntries(0);
                // Keeps each listed user whose code appears in an access entry and copies that
                // entry's accessType onto it; a user matched by two entries is added twice.
                for(int j = 0; j < uae.length; j++)
                {
                    for(int i = 0; i < user.length; i++)
                    {
                        if(user[i].getUserCode() != uae[j].userCode)
                            continue;
                        user[i].setAccessType(uae[j].accessType);
                        userList.add(user[i]);
                    }

                }

            }
            // Sorting runs before the current user is inserted, so that entry always stays first
            // in the picker.
            Collections.sort(userList);
            userList.add(0, application.getUserPreferenceData().getMyUserInfoData());
        }
        // An unparsable string becomes 0, and the first user with a matching code is returned, or
        // null if none matches.
        int userCode = NumberUtils.parseInt(s, 0);
        for(Iterator it = userList.iterator(); it.hasNext();)
        {
            UserInfoData data = (UserInfoData)it.next();
            if(data.getUserCode() == userCode)
                return data;
        }

        return null;
    }

    /**
     * Parses the value as an account id, 0 when unparsable, and asks the registry for that
     * account.
     */
    private EmailAccount findAccount(String s)
    {
        int userCode = NumberUtils.parseInt(s, 0);
        return accountRegistry.getAccount(userCode);
    }

    private MessageController accountRegistry;
    private AbstractApplication application;
    private ArrayList userList;
    private boolean useExtendedColumns;
    private final ResourceBundle messengerResources;
    private final ResourceBundle mainResources;
    private final ColumnDef basicColumns[];
    private final ColumnDef extendedColumns[];
}
