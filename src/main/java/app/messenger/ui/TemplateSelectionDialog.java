package app.messenger.ui;

import com.uvc.ClientSession;
import com.uvc.ui.BaseDialog;
import com.uvc.gui.DialogUtils;
import com.uvc.ui.ScrollPaneHeader;
import com.uvc.ui.dialog.DialogButtonPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog for selecting a template.
 */
public final class TemplateSelectionDialog extends BaseDialog
{
    private JList templateList; // a list of templates from which to choose a template
    private JScrollPane listScroll; // holds templateList
    private JPanel buttonPanel; // a panel above the list
    private JPanel mainPanel; // the main panel in the dialog
    private MessageController templateSource;
    private MessageData selectedTemplate; // the template selected by the user
    private Frame parentFrame; // the parent frame for this dialog
    private ClientSession session; // the client session for this dialog
    private ResourceBundle bundle = resources.LocaleBundles.getBundle("Resources/Messenger/LocaleInfo"); // $NON-NLS$
    
    public TemplateSelectionDialog( Frame parentFrame, boolean modal,
                                    MessageController folders, ClientSession session )
    {
        super( parentFrame, modal ); 
        // buildLayout must run before the list and scroll pane are used below. bundle is already
        // set, because field initializers run after super and before the rest of the constructor.
        buildLayout();

        this.parentFrame = parentFrame; 
        this.session = session;
        templateSource = folders;
        
        // set up the template list
        ScrollPaneHeader listAccessor = new ScrollPaneHeader( false, null, bundle.getString("Templates") ); // The name of the list.
        listAccessor.attach( listScroll );
        templateList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        refreshTemplates(); // fill the list with the available templates
        
        getContentPane().add( new DialogButtonPanel( this, false ), BorderLayout.SOUTH );
        
        DialogUtils.prepare( this );
        DialogUtils.placeOnScreen(this, false, true );

    }
    
    /**
     * Null until acceptSelection succeeds.
     */
    MessageData getSelectedTemplate() {
        return selectedTemplate;
    }
    
    /**
     * Refreshes the list of templates.
     */
    void refreshTemplates() {
        List templates = templateSource.getTemplates();
        Object templateArray[] = templates.toArray(); 
        // setListData replaces the model, which also clears any current selection.
        templateList.setListData( templateArray );
    }
    
    /**
     * Lays out the elements in this dialog. 
     */
    private void buildLayout() {        
        mainPanel = new JPanel();
        listScroll = new JScrollPane();
		templateList = new JList();
		buttonPanel = new JPanel();

		setTitle( bundle.getString("Reply_with_Template") );

		mainPanel.setBorder( BorderFactory.createEmptyBorder(5, 0, 10, 0) );
		mainPanel.setLayout(new BorderLayout());
		
		listScroll.setPreferredSize(new Dimension(400, 300));
        listScroll.setViewportView( templateList );

        mainPanel.add( listScroll, BorderLayout.CENTER );
		
        buttonPanel.setLayout( new FlowLayout( FlowLayout.LEFT ) );		
        // The button panel is empty here and sits above the list.
        mainPanel.add( buttonPanel, BorderLayout.NORTH );
		
        getContentPane().add( mainPanel, BorderLayout.CENTER );
    }
    
    @Override
    protected void onShow() {
        super.onShow();
        // Focus goes to the list so a template can be picked with the keyboard at once.
        templateList.requestFocusInWindow(); 
    }
    
    @Override
    public boolean doOk() {
        return acceptSelection();
    }

    /**
     * Takes the selected template and closes the dialog.
     * 
     * @return false if no template is selected
     */
    public boolean acceptSelection() {
        // The field is overwritten even when nothing is selected; false is then returned and the
        // dialog stays open.
        selectedTemplate = (MessageData)templateList.getSelectedValue();
        if (selectedTemplate == null )
            return false;
        setConfirmed(true);
        closeDialog();
        return true;
    }
}
