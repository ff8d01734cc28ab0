package app.messenger.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.data.ModuleItemData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.Dialogs;
import com.uvc.gui.PlainTextArea;
import com.uvc.module.ModuleItemInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Renders one message into a text pane and handles the buttons placed in it.
 */
public class MessageDetailPane implements ActionListener
{
  public MessageDetailPane(JTextPane textPane,
                           GlobalPoolInterface globalPool,
                           MessageData message, AbstractApplication app,
                           MessageController messageManager)
  {
    this.textPane = textPane;
    this.message = message;
    this.globalPool = globalPool;
    this.app = app;

    this.messageManager = messageManager;
    styleContext = new StyleContext();
    normalStyle = styleContext.addStyle("normalAttr", null);
    StyleConstants.setFontFamily(normalStyle, "Dialog");

    nameStyle = styleContext.addStyle("nameAttr", normalStyle);
    headerStyle = styleContext.addStyle("headerAttr", normalStyle);

    Font f = UIManager.getFont("TextPane.font");
    if (f == null) f = new Font("Dialog", Font.PLAIN, 12);

    // The name style is 1.2 times the pane font, truncated: 12 gives 14.
    StyleConstants.setFontSize(nameStyle, (int)(f.getSize() * 1.2f));
    StyleConstants.setBold(nameStyle, true);
    StyleConstants.setBold(headerStyle, true);

    // Only commands 120 and 7 are rendered here directly. All others show a placeholder and load
    // in the background.
    if ((message.getCmd() != 120)
        && (message.getCmd() != 7)) 
    {
      refresh();
      return;
    }

    StyledDocument doc = textPane.getStyledDocument();

    String templ = message.getMessageString(0);
    // V2/V3 messages carry a tab separated header line before the text
    if (templ.startsWith("V2") || templ.startsWith("V3"))
    {
      // The header ends at the first '\r'. Without one, the whole string stays as text and
      // headerLine stays null, so no Open button is added.
      int x = templ.indexOf('\r');
      if (x != -1)
      {
        headerLine = templ.substring(0, x);
        templ = templ.substring(x + 1);
      }
    }
    try
    {
      // The document is cleared first, so building on a pane that already has text does not append
      // to it.
      doc.remove(0, doc.getLength());
      MutableAttributeSet aset = new SimpleAttributeSet();
      aset.addAttribute(StyleConstants.LeftIndent, new Float(10));
      // The left indent is set on the empty document before any text is inserted.
      doc.setParagraphAttributes(0, 0, aset, false);
      doc.insertString(doc.getLength(), '\n' + templ + "\n\n", null);
      if (headerLine != null)
      {
        // The component attribute makes the "<OpenButton>" text render as the button itself.
        Style s = StyleContext.getDefaultStyleContext().addStyle(
            "RequestMessageHandlerStyle", null);
        // The Open button exists only when headerLine is set. actionPerformed relies on this when
        // it splits headerLine.
        StyleConstants.setComponent(s, createButton(LocaleUtils.getString(
            "Resources/MainPackage/LocaleInfo", "Open"), "OpenAction"));
        doc.insertString(doc.getLength(), "<OpenButton>", s);
      }
    }
    catch (Throwable ex)
    {
    }
  }

  /**
   * Shows a wait cursor and placeholder text, then hands the document to RequestDisplayTask. The
   * cursor is not reset here.
   */
  private void refresh()
  {
    StyledDocument doc = textPane.getStyledDocument();
    textPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try
    {
      doc.remove(0, doc.getLength());
      MutableAttributeSet aset = new SimpleAttributeSet();
      aset.addAttribute(StyleConstants.LeftIndent, new Float(10));
      doc.setParagraphAttributes(0, 0, aset, false);
      doc.insertString(0, '\n'
                          + LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                              "Updating_data._Please_wait..."), null);
    }
    catch (Throwable ex)
    {
    }
    app.getThreadPool().invokeInBackground(
        new RequestDisplayTask(this, doc));
  }

  /**
   * Buttons use this pane as listener, so actionPerformed dispatches on the command passed here.
   */
  AbstractButton createButton(String title, String actionCommand)
  {
    JButton b = new JButton();
    b.setForeground(Color.blue);
    b.setText(title);
    b.setActionCommand(actionCommand);
    b.addActionListener(this);
    return b;
  }

  static void sendApprovalRequest(GlobalPoolInterface gpi,
                                  MessageData request, boolean full)
  {
    String groups = "";
    if (request.getCmd() != 100)
    {
      String content = request.getMessageString(0);
      String[] lines = StringUtils.split(content, '\n');
      // Lines 0 to 2 are never checked. When several lines match, the last one wins. 16 is the
      // length of "InvitationCodes:".
      for (int i = 3; i < lines.length; i++)
        if (lines[i].startsWith("InvitationCodes:"))
        {
          groups = lines[i].substring(16);
        }
    }
    // The procedure takes 5 parameters. Parameter 0 is 0 for command 100 and 1 otherwise.
    // Parameter 3 is 32 when full is set and 16 otherwise.
    RemoteProcedureInterface sp = gpi.getRemoteProcedure(
        "GV_ApproveDeclineMessageRequest_380", 5, null);
    if (request.getCmd() == 100)
      sp.setParamValue(0, (short)0);
    else
      sp.setParamValue(0, (short)1);
    sp.setParamValue(1, groups);
    sp.setParamValue(2, request.getDBCode());
    sp.setParamValue(3, full ? (short)32 : (short)16);
    sp.setParamValue(4, request.isUnread());
    sp.executeSql(2);
    sp.close();
  }

  /**
   * Sets a wait cursor and sends the response in the background. Accept passes denied false, and
   * plain decline passes true with no comments.
   */
  private void sendRequest(boolean denied, String comments)
  {
    textPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    app.getThreadPool().invokeInBackground(
        new RequestResponseTask(this, denied, comments));
  }

  /** The form CommentDeclineListener calls: sends the response of pane's request. */
  static void sendRequest(MessageDetailPane pane, boolean denied, String comments)
  {
    pane.sendRequest(denied, comments);
  }

  private void onDeleteAction(ActionEvent event)
  {
    messageManager.deleteMessage(message);
  }

  private void onDeclineAction(ActionEvent event)
  {
    sendRequest(true, null);
  }

  /**
   * The text area is handed to CommentDeclineListener so the entered comments can be read when the
   * dialog closes.
   */
  private void onDeclineCommentsAction(ActionEvent event)
  {
    JScrollPane sp = new JScrollPane();
    JTextArea ta = new PlainTextArea();
    ta.setLineWrap(true);
    sp.setViewportView(ta);
    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    sp.setPreferredSize(new Dimension(300, 80));
    Object[] msg = {
      LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Decline_Comments:")
          + '\n', sp };
    Dialogs.showOptionDialog(Dialogs.getFrameForComponent(textPane), msg, LocaleUtils
        .getString("Resources/MainPackage/LocaleInfo", "Info"), 2,
        3, 0, new CommentDeclineListener(this,
            ta), true);
  }

  private void onAcceptAction(ActionEvent actionEvent)
  {
    sendRequest(false, null);
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    String ac = actionEvent.getActionCommand();
    if (ac == "AcceptAction")
      onAcceptAction(actionEvent);
    else if (ac == "DeclineAction")
      onDeclineAction(actionEvent);
    else if (ac == "DeclineCommentsAction")
      onDeclineCommentsAction(actionEvent);
    else if (ac == "DeleteAction")
      onDeleteAction(actionEvent);
    else if (ac == "OpenAction")
    {
      // the header line holds the table reference and item codes to open
      String[] data = StringUtils.split(headerLine, '\t');
      // Fields 2 to 5 of the tab-separated header are read, so at least 6 fields are needed.
      // Unparsable numbers become 0.
      ModuleItemInterface[] modules = app.getModuleItemHandlers(ModuleUtils
          .getItemTypeFromTableRef(NumberUtils.parseInt(
              data[2], 0), 0));
      // Handlers are tried in order, and the first whose openItem returns true ends the loop.
      for (int i = 0; i < modules.length; i++)
        if (modules[i].openItem(new ModuleItemData(NumberUtils.parseInt(
            data[3], 0), globalPool.getUserIDCode(), NumberUtils.parseInt(
            data[4], 0), NumberUtils.parseInt(data[5], 0), 0), null)) 
          break;
    }
  }

  MessageData message;

  GlobalPoolInterface globalPool;

  private String pendingText;

  MessageController messageManager;

  AbstractApplication app;

  JTextPane textPane;

  Style nameStyle;

  Style headerStyle;

  Style normalStyle;

  private StyleContext styleContext;

  GregorianCalendar calendar;

  String subjectText;

  String accumulatedText;

  /** Appends text to the notes of the request (accumulatedText). */
  void appendText(String text) {
    accumulatedText = accumulatedText == null ? text : accumulatedText + text;
  }

  int flags;

  int status;

  private String headerLine = null;
}
