/*
 * Sets up a page setup tab for printing a message and, on OK, lays the message out in a page flow:
 * a header of bold labels with plain values on the first page, then the body split into page-sized
 * components. The constructor only stores values, and initializeComponents builds the tab and
 * margins. When asked to save, doOk fills the inherited document through a JCFlow and hands it to
 * printPages. prepareDocument delegates to buildDocument with today's date in medium format.
 */
package app.messenger.print;

import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCTextStyle;
import com.klg.jclass.page.JCUnit;
import com.uvc.core.AbstractApplication;
import com.uvc.utils.LocaleUtils;

import mail.folders.editor.FolderInfo;
import mail.folders.editor.FilterEditor;

import printing.DocumentPrintPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.util.Calendar;

import javax.swing.JTabbedPane;

/**
 * Print setup panel for a Messenger message that writes the message header into a flow
 * and pastes the printed body page by page.
 */
public class MessageFlowPrintPanel extends DocumentPrintPanel {
    private AbstractApplication application;
    private Printable printable;
    private String subject;
    private String from;
    private String author;
    private String date;
    private String to;

    private JTabbedPane tabs;

    public MessageFlowPrintPanel(AbstractApplication application, java.util.Properties properties, Printable printable, String subject, String from, String author, String date, String to, boolean bDefaultPanel) {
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

        // Defaults passed to initPage are Letter paper and margins of 0.25 top, 0.5 left and 0.3
        // right and bottom, under the same prefix string that MessagePrintPanel uses.
        String startingPaperType = "Letter";
        String defaultPageSetupMode = "";
        boolean automaticChanges = false;
        double startingTop = 0.25;
        double startingLeft = 0.5;
        double startingRight = 0.3;
        double startingBottom = 0.3;
        String propertyPrefix = "MessagePrintPanel";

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

    /**
     * Works on a clone of the shared BOLD style rather than on the constant itself; pageFormat is
     * not used here.
     */
    public Object prepareDocument(Object newObj, PageFormat pageFormat) {

        JCTextStyle messageStyle = (JCTextStyle) JCTextStyle.BOLD.clone();
        messageStyle.setAlignment(3);

        return buildDocument(newObj, false, LocaleUtils.getDateFormat(DateFormat.MEDIUM).format(Calendar.getInstance().getTime()), messageStyle);
    }

    /**
     * With saveProperties false it returns at once and prints nothing; otherwise it lays out every
     * page and prints before returning true.
     */
    public boolean doOk(boolean saveProperties) {
        if (!saveProperties) {
            return true;
        }

        // Write the message header, then paste the printed body one page at a time
        JCFlow flow = new JCFlow(document);
        Rectangle2D.Double cm = pageSetup.getPaperBounds(pageSetup.getPaper(true), true);
        // Usable page size is worked out here: for example, a height of 10.0 gives (10.0 - 0.7) *
        // 72 - 5 = 664.6, and a width of 7.5 gives 7.5 * 72 - 10 = 530.
        cm.height -= 0.7f;
        // to points, less the paste offsets
        cm.height *= 72.0;
        cm.width *= 72.0;
        cm.height -= 5.0;
        cm.width -= 10.0;
        JCTextStyle messageStyle = (JCTextStyle) JCTextStyle.BOLD.clone();
        JCTextStyle normalStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
        JCUnit.Point p = null;
        Dimension od;
        FilterEditor fe;
        // Each pass makes one body page; the loop stops once FilterEditor reports the index is
        // past the last page, and it never makes more than 50 pages.
        for (int i = 0; i < 50; i++) {
            od = new Dimension((int) cm.width, (int) cm.height);
            p = new JCUnit.Point(JCUnit.POINTS, 5D, 5D);
            // The first page starts the body 100 points lower and makes it 100 points shorter,
            // leaving room for the header lines; with the 664-point height above, page 0 gets 564.
            if (i == 0) {
                p = new JCUnit.Point(JCUnit.POINTS, 5D, 100D);
                od.height -= 100;

                flow.setCurrentTextStyle(messageStyle);
                flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Subject:"));
                flow.setCurrentTextStyle(normalStyle);
                flow.print(" " + subject);
                flow.newLine();

                flow.setCurrentTextStyle(messageStyle);
                flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "From:"));
                flow.setCurrentTextStyle(normalStyle);
                flow.print(" " + from);
                flow.newLine();

                // A null recipient list drops the whole To line. A list longer than 255 characters
                // keeps its first 255 plus " ...", and because the field itself is reassigned,
                // later calls print the shortened text.
                if (to != null) {
                    flow.setCurrentTextStyle(messageStyle);
                    flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "To:"));
                    flow.setCurrentTextStyle(normalStyle);
                    if (to.length() > 255) {
                        to = to.substring(0, 255) + " ...";
                    }
                    flow.print(" " + to);
                    flow.newLine();
                }

                flow.setCurrentTextStyle(messageStyle);
                flow.print(" " + LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Message_Date_:"));
                flow.setCurrentTextStyle(normalStyle);
                flow.print(" " + date);
                flow.newLine();
            }
            // Built from the Printable, the page size and the page index, and checked before
            // newPage so the flow gets no trailing empty page once isPastLastPage is true.
            fe = new FilterEditor(printable, od, i);
            if (fe.isPastLastPage()) break;
            // Page 0 shares its page with the header; each later body page starts a new flow page.
            if (i > 0) flow.newPage();
            // With a FolderInfo source the component is embedded inline in the flow; otherwise it
            // is pasted into the current frame at p, which is 5,5 points, or 5,100 on the first
            // page.
            if ((Object) source instanceof FolderInfo) {

                flow.embedComponent(fe);
            } else {
                flow.getCurrentFrame().pasteComponent(fe, p);
            }
        }
        printPages();

        return true;
    }

    public String getTitle() {
        return LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Messenger\\Message");
    }
}
