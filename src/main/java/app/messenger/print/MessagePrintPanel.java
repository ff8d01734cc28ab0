/*
 * Sets up a page setup tab for printing a message and, when printing, puts a small styled header
 * ahead of the message body. prepareDocument takes the PrinterJob and writes bold labels with
 * plain values into the styled document of a FileImportDialog. It then wraps that dialog and the
 * body Printable in a ResizeablePrintContext, and doOk, when saving, only calls printPages.
 */
package app.messenger.print;

import com.uvc.core.AbstractApplication;
import com.uvc.gui.FileImportDialog;
import com.uvc.gui.ResizeablePrintContext;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import printing.PrintPanel;

import java.awt.BorderLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;

import javax.swing.JTabbedPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class MessagePrintPanel extends PrintPanel {
    private AbstractApplication application;
    private Printable printable;
    private String subject;
    private String from;
    private String author;
    private String date;
    private String to;

    /**
     * Holds the object handed to prepareDocument.
     */
    private PrinterJob printJob;
    private JTabbedPane tabs;

    public MessagePrintPanel(AbstractApplication application, java.util.Properties properties, Printable printable, String subject, String from, String author, String date, String to, boolean bDefaultPanel) {
        // Store our constructor args.
        this.application = application;
        this.printable = printable;
        this.subject = subject;
        this.from = from;
        this.author = author;
        this.date = date;
        this.to = to;
        this.properties = properties;
        this.bDefaultPanel = bDefaultPanel;
    }
    /**
    * This method sets up the page setup tabs
    *
    */
    private void setupTabs() {
        tabs = new JTabbedPane();
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
    }
    /**
    * see superclass
    */
    protected void initializeComponents() {
        setupTabs();
        String startingPaperType = "Letter";
        String defaultPageSetupMode = "";
        boolean automaticChanges = false;
        double startingTop = 0.25;
        double startingLeft = 0.5;
        double startingRight = 0.3;
        double startingBottom = 0.3;
        String propertyPrefix = "MessagePrintPanel";

        // Uses the same paper, margins and property prefix as MessageFlowPrintPanel.
        initPage(
            propertyPrefix,
            automaticChanges,
            defaultPageSetupMode,
            startingPaperType,
            false,
            startingTop,
            startingLeft,
            startingRight,
            startingBottom);

        // add the tabs
        tabs.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetup);

        // set component orientation
        applyComponentOrientation(parentDialog.getComponentOrientation());

        validate();
    }

    public Object prepareDocument(Object newObj,PageFormat pageFormat) {
        // newObj must be a PrinterJob; any other type fails this cast with a ClassCastException.
        printJob = (PrinterJob)newObj;
        // Create a simple new text document to contain the text on the page items

        FileImportDialog fileImportDialog = new FileImportDialog();

        // The header is written into the document owned by fileImportDialog, which is the object
        // passed to the print context below.
        StyledDocument doc = fileImportDialog.getStyledDocument();
        StyleContext context = new StyleContext();

        Style normalAttr = context.addStyle("normalAttr",null);
        StyleConstants.setFontSize(normalAttr,10);

        // nameAttr has normalAttr as its parent, so labels inherit the 10-point size and only add
        // bold.
        Style nameAttr = context.addStyle("nameAttr",normalAttr);
        StyleConstants.setBold(nameAttr,true);

        // Each insert appends at the current length, giving one line per field as label, tab,
        // value and newline. The To line is left out when to is null, and a list over 255
        // characters keeps its first 255 plus " ...", stored back into the field.
        try {
            doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:")+'\t',nameAttr);
            doc.insertString(doc.getLength(), subject+'\n',normalAttr);
            doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:")+'\t',nameAttr);
            doc.insertString(doc.getLength(), from+'\n',normalAttr);
            if (to != null) {
                doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "To:")+'\t',nameAttr);
                if (to.length() > 255) {
                    to = to.substring(0, 255) + " ...";
                }
                doc.insertString(doc.getLength(), to+'\n',normalAttr);
            }
            doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_Date_:")+'\t',nameAttr);
            doc.insertString(doc.getLength(), date+'\n',normalAttr);
        }
        catch(Throwable ex) {
            // A failure is logged, and printing goes on with whatever header text was inserted
            // before it.
            UVCLogger.log(ex, null, true);
        }

        // Pairs the body Printable with the header dialog and the page format, with "Page - {0}"
        // as the page label pattern.
        ResizeablePrintContext printable1 = new ResizeablePrintContext(printable,fileImportDialog,new MessageFormat("{1}"),4,new MessageFormat("Page - {0}"),0,pageFormat,-1 );

        return printable1;
    }

    /**
     * Builds nothing here, since the header work happens in prepareDocument; with saveProperties
     * false nothing is printed.
     */
    public boolean doOk(boolean saveProperties) {


        if (!saveProperties) {
            return true;
        }

        printPages();
        return true;
    }

    public String getTitle() {
        return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Message");
    }

}
