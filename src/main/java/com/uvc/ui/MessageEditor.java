package com.uvc.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.text.ContentFormat;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The message body editor: an HTML text pane with edit and format actions, tool bar buttons,
 * menus, font and paragraph dialogs, and a record of whether the text was changed. As an action
 * listener it runs the commands FindAction, HyperlinkAction and HorizontalLineAction.
 */
public class MessageEditor extends HtmlUtils implements ActionListener {

	private boolean modified;
	private boolean richText = true;
	private boolean contentLoaded;
	private Window ownerWindow;
	private Component glassPaneParent;
	private Object spellCheck;
	private final List formatActions = new ArrayList();
	private final DocumentListener changeListener = new DocumentListener(){
		public void insertUpdate(DocumentEvent event){
			modified = true;
		}

		public void removeUpdate(DocumentEvent event){
			modified = true;
		}

		public void changedUpdate(DocumentEvent event){
			modified = true;
		}
	};

	public MessageEditor(){
		setContentType("text/html");
		setFormatted(true);
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		addPropertyChangeListener("document", event -> {
			if(event.getOldValue() != null){
				((Document) event.getOldValue()).removeDocumentListener(changeListener);
			}
			if(event.getNewValue() != null){
				((Document) event.getNewValue()).addDocumentListener(changeListener);
			}
		});
		getDocument().addDocumentListener(changeListener);
		formatActions.add(action(new StyledEditorKit.BoldAction(), "Bold"));
		formatActions.add(action(new StyledEditorKit.ItalicAction(), "Italic"));
		formatActions.add(action(new StyledEditorKit.UnderlineAction(), "Underline"));
	}

	private static Action action(Action action, String key){
		action.putValue(Action.NAME, LocaleUtils.getString("Resources/Messenger/LocaleInfo", key));
		return action;
	}

	// ---- the application and the windows the dialogs belong to

	public void setApplication(AbstractApplication application){
		setClient(application);
	}

	public void setSession(AbstractApplication application){
		setClient(application);
	}

	public void setSpellCheck(Object spellCheck){
		this.spellCheck = spellCheck;
	}

	public void setWindowContext(Window window, Component glassPaneParent){
		ownerWindow = window;
		this.glassPaneParent = glassPaneParent;
	}

	public void setParentComponents(Window window, Component glassPaneParent){
		setWindowContext(window, glassPaneParent);
	}

	public void install(Window window, Component glassPaneParent){
		setWindowContext(window, glassPaneParent);
	}

	/** Lets go of the application, the windows and the recorded edits. */
	public void releaseResources(){
		application = null;
		ownerWindow = null;
		glassPaneParent = null;
		spellCheck = null;
		getUndoState().discardAllEdits();
	}

	// ---- content

	public void setContent(String content){
		setContent(content, null, null);
	}

	/** Shows the HTML content (relative links against base) and marks it unmodified. */
	public void setContent(String content, URL base, ContentFormat format){
		if(base != null && getDocument() instanceof HTMLDocument){
			((HTMLDocument) getDocument()).setBase(base);
		}
		setText(content != null ? content : "");
		setCaretPosition(getBodyStart());
		markUnmodified();
	}

	public void loadText(String content){
		setContent(content);
	}

	/** The HTML content, cut to at most maxLength characters. */
	public String getContent(int maxLength){
		String content = getText();
		return content.length() > maxLength ? content.substring(0, maxLength) : content;
	}

	public String getText(int maxLength){
		return getContent(maxLength);
	}

	public void installDocument(Document document){
		setDocument(document);
	}

	public void setContentLoaded(boolean loaded){
		contentLoaded = loaded;
	}

	public boolean isContentLoaded(){
		return contentLoaded;
	}

	/** Clears the changed state once the text was saved (a saved draft stays open for more editing). */
	public void clear(){
		markUnmodified();
	}

	public int getBodyStart(){
		return getInsertOffset();
	}

	/** Replaces the body with plain text (as HTML when the editor shows HTML). */
	public void setBodyText(String text){
		setText(getDocument() instanceof HTMLDocument ? textToHtml(text, true) : text);
	}

	/** Inserts HTML before the paragraph at the caret (its plain text in a plain document). */
	public void insertHtml(String html){
		insertText(html, null, null);
	}

	public void insertText(String html, URL base, ContentFormat format){
		if(html == null){
			return;
		}
		try{
			if(getDocument() instanceof HTMLDocument){
				HTMLDocument document = (HTMLDocument) getDocument();
				Element paragraph = document.getParagraphElement(getCaretPosition());
				document.insertBeforeStart(paragraph, html);
			}else{
				getDocument().insertString(getCaretPosition(), htmlToPlainText(html), null);
			}
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
		}
	}

	private static String htmlToPlainText(String html) throws Exception{
		HTMLEditorKit kit = new HTMLEditorKit();
		Document document = kit.createDefaultDocument();
		kit.read(new StringReader(html), document, 0);
		return document.getText(0, document.getLength());
	}

	/** Pastes the clipboard: as plain text when plainOnly, else with its formatting. */
	public void pasteFromClipboard(boolean plainOnly, boolean keepFormat){
		if(plainOnly || !keepFormat){
			try{
				replaceSelection((String) getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
			}catch(Throwable e){
				UVCLogger.log(e, null, false);
			}
		}else{
			super.paste();
		}
	}

	/** The text of a file to insert: as HTML, the plain text escaped when plainText. */
	public String importText(String file, DataFlavor flavor, boolean plainText){
		try{
			String text = new String(Files.readAllBytes(new File(file).toPath()));
			return plainText ? textToHtml(text, false) : text;
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
			return null;
		}
	}

	// ---- changes

	public boolean isTextModified(){
		return modified;
	}

	public void markUnmodified(){
		modified = false;
	}

	/** Whether edits are recorded in the undo state. */
	public void setChangeTracking(boolean tracking){
		getUndoState().setRecording(tracking);
	}

	// ---- look

	public void setRichText(boolean richText){
		this.richText = richText;
		for(int i = 0; i < formatActions.size(); i++){
			((Action) formatActions.get(i)).setEnabled(richText);
		}
	}

	/** The body font (the default font when null) scaled by scale. */
	public void setBodyFont(Font font, float scale, Font defaultFont){
		Font base = font != null ? font : (defaultFont != null ? defaultFont : getFont());
		setFont(base.deriveFont(base.getSize2D() * scale));
	}

	public void setMargins(int horizontal, int vertical){
		setMargin(new Insets(vertical, horizontal, vertical, horizontal));
	}

	// ---- actions, tool bar and menus

	/** The edit buttons (cut, copy, paste), after a separator when withSeparator. */
	public List getToolBarComponents(boolean large, boolean withSeparator){
		List list = new ArrayList();
		if(withSeparator){
			list.add(new JToolBar.Separator());
		}
		list.add(button(action(new DefaultEditorKit.CutAction(), "Cut")));
		list.add(button(action(new DefaultEditorKit.CopyAction(), "Copy")));
		list.add(button(action(new DefaultEditorKit.PasteAction(), "Paste")));
		return list;
	}

	public List getToolbarComponents(boolean large, boolean withSeparator){
		return getToolBarComponents(large, withSeparator);
	}

	/** The format buttons (bold, italic, underline), after a separator when withSeparator. */
	public List getFormatComponents(boolean large, boolean withSeparator){
		List list = new ArrayList();
		if(withSeparator){
			list.add(new JToolBar.Separator());
		}
		for(int i = 0; i < formatActions.size(); i++){
			list.add(button((Action) formatActions.get(i)));
		}
		return list;
	}

	public List getExtraToolBarComponents(boolean large, boolean withSeparator){
		return getFormatComponents(large, withSeparator);
	}

	private JButton button(Action action){
		JButton button = new ActionButton(action);
		button.setRequestFocusEnabled(false);
		return button;
	}

	public JMenu getEditMenu(){
		JMenu menu = new MenuGroup("Resources/MainPackage/LocaleInfo", "Edit", "EditMenuAction", true);
		menu.add(new MenuItem(action(new DefaultEditorKit.CutAction(), "Cut")));
		menu.add(new MenuItem(action(new DefaultEditorKit.CopyAction(), "Copy")));
		menu.add(new MenuItem(action(new DefaultEditorKit.PasteAction(), "Paste")));
		menu.add(new MenuSeparator());
		MenuItem selectAll = new MenuItem(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Select_All"));
		selectAll.addActionListener(event -> selectAll());
		menu.add(selectAll);
		return menu;
	}

	/** The format menu: bold, italic, underline, then the font and paragraph dialogs when asked. */
	public JMenu createFormatMenu(boolean withColors, boolean withFont, boolean withMnemonic, boolean withParagraph){
		JMenu menu = new MenuGroup("Resources/Messenger/LocaleInfo", "Format", "FormatMenuAction", withMnemonic);
		for(int i = 0; i < formatActions.size(); i++){
			menu.add(new MenuItem((Action) formatActions.get(i)));
		}
		if(withFont || withParagraph){
			menu.add(new MenuSeparator());
		}
		if(withFont){
			MenuItem font = new MenuItem(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font"));
			font.addActionListener(this::showFontDialog);
			menu.add(font);
		}
		if(withParagraph){
			MenuItem paragraph = new MenuItem(LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Paragraph"));
			paragraph.addActionListener(this::showParagraphDialog);
			menu.add(paragraph);
		}
		return menu;
	}

	public JPopupMenu getPopupMenu(){
		JPopupMenu menu = new JPopupMenu();
		menu.add(new MenuItem(action(new DefaultEditorKit.CutAction(), "Cut")));
		menu.add(new MenuItem(action(new DefaultEditorKit.CopyAction(), "Copy")));
		menu.add(new MenuItem(action(new DefaultEditorKit.PasteAction(), "Paste")));
		return menu;
	}

	/** Asks for a font family and size and applies them to the selection. */
	public void showFontDialog(ActionEvent event){
		JComboBox family = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		family.setSelectedItem(getFont().getFamily());
		JSpinner size = new JSpinner(new SpinnerNumberModel(getFont().getSize(), 6, 72, 1));
		JPanel panel = new JPanel();
		panel.add(family);
		panel.add(size);
		if(JOptionPane.showConfirmDialog(ownerWindow, panel, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Font"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION){
			SimpleAttributeSet attributes = new SimpleAttributeSet();
			StyleConstants.setFontFamily(attributes, (String) family.getSelectedItem());
			StyleConstants.setFontSize(attributes, ((Number) size.getValue()).intValue());
			setCharacterAttributes(attributes, false);
		}
	}

	/** Asks for the alignment of the paragraphs in the selection and applies it. */
	public void showParagraphDialog(ActionEvent event){
		String[] names = {
			LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Left"),
			LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Center"),
			LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Right")
		};
		int[] alignments = {StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_CENTER, StyleConstants.ALIGN_RIGHT};
		Object choice = JOptionPane.showInputDialog(ownerWindow, null, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Paragraph"), JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
		for(int i = 0; i < names.length; i++){
			if(names[i].equals(choice)){
				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setAlignment(attributes, alignments[i]);
				setParagraphAttributes(attributes, false);
			}
		}
	}

	public void actionPerformed(ActionEvent event){
		String command = event.getActionCommand();
		if("FindAction".equals(command)){
			find();
		}else if("HyperlinkAction".equals(command)){
			insertHyperlink();
		}else if("HorizontalLineAction".equals(command)){
			insertTag("<hr>", HTML.Tag.HR);
		}
	}

	/** Asks for a text and selects its next occurrence after the caret (from the start when none follows). */
	private void find(){
		String text = JOptionPane.showInputDialog(ownerWindow, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Find"));
		if(text == null || text.length() == 0){
			return;
		}
		try{
			String content = getDocument().getText(0, getDocument().getLength()).toLowerCase();
			int index = content.indexOf(text.toLowerCase(), getSelectionEnd());
			if(index == -1){
				index = content.indexOf(text.toLowerCase());
			}
			if(index != -1){
				select(index, index + text.length());
			}
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
		}
	}

	/** Asks for an address and makes the selected text (or the address itself) a link to it. */
	private void insertHyperlink(){
		String address = JOptionPane.showInputDialog(ownerWindow, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Hyperlink"), "http://");
		if(address == null || address.length() == 0){
			return;
		}
		String text = getSelectedText() != null ? getSelectedText() : address;
		replaceSelection("");
		insertTag("<a href=\"" + escape(address) + "\">" + escape(text) + "</a>", HTML.Tag.A);
	}

	private void insertTag(String html, HTML.Tag tag){
		try{
			if(getEditorKit() instanceof HTMLEditorKit && getDocument() instanceof HTMLDocument){
				((HTMLEditorKit) getEditorKit()).insertHTML((HTMLDocument) getDocument(), getCaretPosition(), html, 0, 0, tag);
			}
		}catch(Throwable e){
			UVCLogger.log(e, null, false);
		}
	}

	/** Something to print: a copy of the content shown with the given kit (relative links against base). */
	public Printable createPrintDocument(EditorKit kit, URL base, boolean wrap){
		JEditorPane pane = new JEditorPane();
		pane.setEditorKit(kit);
		if(base != null && pane.getDocument() instanceof HTMLDocument){
			((HTMLDocument) pane.getDocument()).setBase(base);
		}
		pane.setText(getText());
		pane.setSize(wrap ? getWidth() : pane.getPreferredSize().width, pane.getPreferredSize().height);
		return pane.getPrintable(null, null);
	}

	public HtmlWriter getHtmlWriter(){
		return new HtmlWriter();
	}

	/** Readies the editor before its document is written out. */
	public class HtmlWriter {

		/** Commits the text still being composed by an input method. */
		public void prepare(){
			if(getInputContext() != null){
				getInputContext().endComposition();
			}
		}
	}
}
