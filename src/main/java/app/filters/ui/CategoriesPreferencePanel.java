/*
 * Preference page that hosts an ImapFolderManager built from the three collaborators the
 * constructor receives. The framework's initializeComponents call builds the header and the
 * manager. Until then doOk and isModified report success and no change; afterwards they forward to
 * the manager. The title and the large icon come from the Messenger locale bundle and the icon
 * loader.
 */
package app.filters.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.CustomPanel;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.gui.icons.IconLoader;

import app.messenger.ui.MessageController;
import app.messenger.ui.EmailSyncManager;
import app.sendrecv.ImapFolderManager;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class CategoriesPreferencePanel extends AbstractPreferencePanel
{
   private JPanel headerPanel;
   private ImapFolderManager contentPanel;
   private boolean modified = false;
   private ResourceBundle bundle = resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo");

   private MessageController folderData;
   private EmailSyncManager categoryData;
   private AbstractApplication application;


   /**
    * Only stores the collaborators; they are used when initializeComponents creates the content
    * panel.
    */
   public CategoriesPreferencePanel(MessageController folderData, EmailSyncManager categoryData, AbstractApplication application)
   {
      this.folderData = folderData;
      this.categoryData = categoryData;
      this.application = application;
   }

   private void buildHeader()
   {
      headerPanel = new CustomPanel();
      // Sets the BorderLayout that initializeComponents relies on when it adds the content to
      // CENTER, so this must run first.
      this.setLayout(new BorderLayout());
      this.add(headerPanel, BorderLayout.NORTH);
   }




   @Override
   protected void initializeComponents()
   {
      buildHeader();
      contentPanel = new ImapFolderManager(folderData, categoryData, application);
      this.add(contentPanel, BorderLayout.CENTER);

		// parentDialog is inherited and must already be set when initializeComponents runs; both
		// the manager and the orientation read it.
		contentPanel.setParentDialog(parentDialog);
		applyComponentOrientation(parentDialog.getComponentOrientation());
      validate();
   }

    @Override
    public boolean doOk(boolean b)
    {
        if (!bInitialized)
            return true;

        // The result of canEdit is kept in the inherited saveWaitObj field; the page itself always
        // returns true.
        if (contentPanel != null)
            saveWaitObj = contentPanel.canEdit(b);

        return true;
    }


    @Override
    public boolean isModified()
    {
        if (bInitialized && contentPanel != null)
            return contentPanel.isModified();
        else
            return false;
    }

    @Override
    public String getTitle()
    {
        return bundle.getString("Messenger\\Message_Folders/Categories");
    }

    @Override
    public boolean isModified(int pageIndex)
    {
        if (pageIndex == 1)
            return modified;
        else
            return false;
    }

    @Override
   public ImageIcon getIcon(IconType iconType)
   {
      ImageIcon icon = null;

      if (iconType == IconType.LARGE)
         icon = IconLoader.load("SpecialViewMessengerIcon");
      return icon;
   }
}
