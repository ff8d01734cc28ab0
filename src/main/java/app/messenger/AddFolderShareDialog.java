/*
 * Lets the user pick folders of one module type and hand them to a GroupPermissionsPanel for
 * sharing. The constructor builds the widgets, fills the module combo from a resource bundle and
 * loads the list once. Each later combo action reloads the list for the chosen type. loadFolders
 * offers only folders with a positive permission type that the panel does not already contain, so
 * folders already shared are not offered again. On OK the selected list items go to the panel and
 * the dialog closes.
 */
package app.messenger;

import resources.LocaleBundles;
import com.uvc.data.GroupFolderData;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.borders.BorderUtils;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.gui.DialogUtils;
import com.uvc.gui.icons.IconLoader;
import com.uvc.ui.list.ItemList;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class AddFolderShareDialog extends com.uvc.ui.BaseDialog implements ActionListener
{
    private ResourceBundle resources = LocaleBundles.getBundle("Resources/LocaleInfo");
    private GroupPermissionsPanel shareFilter;
    private UserPreferenceDataInterface userPrefs;
    /**
     * Owner code the offered folders must match; used for the default folder lookup and to filter
     * group folders.
     */
    private int userCode;
    
    private JComboBox moduleTypeCombo;
    private JLabel moduleTypeLabel;
    private JList folderList;
    private JPanel topPanel, centerPanel;
    private JScrollPane scrollPane;

    public AddFolderShareDialog(Dialog dialog, boolean modal, int userCode, UserPreferenceDataInterface userPrefs, GroupPermissionsPanel shareFilter)  
    {
        super(dialog, modal);
        // buildLayout must run first, since it creates the scroll pane, combo and label that the
        // following lines configure.
        buildLayout();
        this.shareFilter = shareFilter;
        this.userPrefs = userPrefs;
        this.userCode = userCode;
        BorderUtils.applyBorder(scrollPane, true, false, true, false, null, 130);
        new com.uvc.ui.TitledHeader(false, null, LocaleUtils.getString("Resources/LocaleInfo", "Folders")).installOn(scrollPane);
        com.uvc.ui.BundleComboModel moduleTypeModel = new com.uvc.ui.BundleComboModel(LocaleBundles.getBundle("ModuleNameText"), true);
        moduleTypeCombo.setModel(moduleTypeModel);
        moduleTypeCombo.setActionCommand("SelectAction");
        // Every action from the combo reloads the list for the newly chosen module type through
        // actionPerformed.
        moduleTypeCombo.addActionListener(this);
        // Replaces the plain label text set in buildLayout with the same text followed by a colon.
        moduleTypeLabel.setText(resources.getString("Module_Type") + ':');
        setTitle(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "AddFolderShareTitle"));
        getContentPane().add(new com.uvc.ui.dialog.DialogButtonPanel(this, false), "South");
        // Initial fill for the combo's starting selection; it needs userPrefs, userCode and
        // shareFilter, which are assigned above.
        loadFolders();
        DialogUtils.configure(this, true, true);
    }

    private void loadFolders()
    {
        // Icon per record type; every item in one pass gets the icon of the current type.
        HashMap map = new HashMap();
        map.put(GroupFolderData.RecordType.CALENDAR, IconLoader.getIcon("CalendarFullAccess"));
        map.put(GroupFolderData.RecordType.TASK, IconLoader.getIcon("TaskFullAccess"));
        map.put(GroupFolderData.RecordType.PROJECT, IconLoader.getIcon("ProjectFullAccess"));
        map.put(GroupFolderData.RecordType.CONTACT, new ImageIcon(getClass().getResource("/Icons/AddressBook16.png")));
        map.put(GroupFolderData.RecordType.NOTE, new ImageIcon(getClass().getResource("/Icons/Note16.png")));
        map.put(GroupFolderData.RecordType.INBOX, IconLoader.getIcon("Messenger/SendMessage16"));
        map.put(GroupFolderData.RecordType.FILESTORE, IconLoader.getIcon("FileStore16"));
        GroupFolderData.RecordType type = GroupFolderData.RecordType.CALENDAR;
        // Maps the combo index to a record type: 1 task, 2 contact, 3 note, 4 project, 5 inbox, 6
        // file store, and index 0 or any other value keeps calendar.
        if(moduleTypeCombo.getSelectedIndex() == 1)
            type = GroupFolderData.RecordType.TASK;
        else
        if(moduleTypeCombo.getSelectedIndex() == 2)
            type = GroupFolderData.RecordType.CONTACT;
        else
        if(moduleTypeCombo.getSelectedIndex() == 3)
            type = GroupFolderData.RecordType.NOTE;
        else
        if(moduleTypeCombo.getSelectedIndex() == 4)
            type = GroupFolderData.RecordType.PROJECT;
        else
        if(moduleTypeCombo.getSelectedIndex() == 5)
            type = GroupFolderData.RecordType.INBOX;
        else
        if(moduleTypeCombo.getSelectedIndex() == 6)
            type = GroupFolderData.RecordType.FILESTORE;
        ArrayList list = new ArrayList();
        GroupFolderData defaultFolder;
        // The user's default folder is listed first when the type is not FILESTORE, its permission
        // type is above zero and the panel does not hold it yet; for FILESTORE no default folder
        // is looked up at all.
        if(type != GroupFolderData.RecordType.FILESTORE && (defaultFolder = userPrefs.getDefaultFolder(type, userCode, 0)).getPermissionType() > 0 && !shareFilter.containsFolder(defaultFolder))
            list.add(new com.uvc.ui.list.IconListItem(defaultFolder.toString(), defaultFolder, (ImageIcon)map.get(type)));
        GroupFolderData groupFolderData[] = userPrefs.getGroupFolderData(type, false);
        // Sorting uses GroupFolderData's natural ordering, so the listed folders follow that order
        // after the default one.
        Arrays.sort(groupFolderData);
        for(int i = 0; i < groupFolderData.length; i++)
            if(groupFolderData[i].getUserCode() == userCode && groupFolderData[i].getPermissionType() > 0 && !shareFilter.containsFolder(groupFolderData[i]))
            {
                // Each list item holds a new GroupFolderData built from the stored one, not the
                // array element itself.
                GroupFolderData folderCopy = new GroupFolderData(groupFolderData[i]);
                list.add(new com.uvc.ui.list.IconListItem(folderCopy.toString(), folderCopy, (ImageIcon)map.get(type)));
            }

        ((ItemList)folderList).setItems(list);
        SwingPluggableExtensions.install(folderList);
    }

    private void buildLayout()
    {
        topPanel = new JPanel();
        moduleTypeLabel = new JLabel();
        moduleTypeCombo = new JComboBox<>();
        centerPanel = new JPanel();
        scrollPane = new JScrollPane();
        folderList = new ItemList(false);

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        topPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 10));
        moduleTypeLabel.setText(resources.getString("Module_Type"));
        topPanel.add(moduleTypeLabel);
        topPanel.add(moduleTypeCombo);
        getContentPane().add(topPanel, BorderLayout.PAGE_START);

        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        centerPanel.setLayout(new BorderLayout());

        scrollPane.setPreferredSize(new Dimension(500, 300));
        scrollPane.setViewportView(folderList);
        centerPanel.add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        pack();
    }

    public boolean doOk()
    {
        setWorking(true);
        // Only selected items are forwarded; with nothing selected the panel is left untouched,
        // but the dialog still closes and reports true.
        com.uvc.ui.list.IconListItem items[] = ((ItemList)folderList).getSelectedItems();
        if(items.length > 0)
            shareFilter.addFolders(items);
        closeDialog();
        return true;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        loadFolders();
    }
}
