package shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A field of recipients: a text pane whose entries are separated by "; ", each shown as text or
 * as a chip. Its completion model holds the names offered while typing.
 */
public class RecipientField extends JScrollPane {

	/** The names a recipient field offers for completion. */
	public class CompletionModel {

		private List completions = new ArrayList();
		private char[] separators = {';'};

		public void setCompletions(List completions){
			this.completions = completions;
		}

		public void setCompletions(List completions, char[] separators){
			this.completions = completions;
			this.separators = separators;
		}



		/** True when the field can be typed in. */
		public boolean isEditable(){
			return textPane.isEditable();
		}
	}

	private final JTextPane textPane = new JTextPane();
	private final CompletionModel completionModel = new CompletionModel();
	private boolean completing;

	/** A single-line field scrolls sideways; drawHint keeps the pane's own border. */
	public RecipientField(boolean multiLine, boolean drawHint){
		setViewportView(textPane);
		textPane.getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent event){
				if(event.getLength() == 1 && !completing){
					SwingUtilities.invokeLater(() -> complete());
				}
			}

			public void removeUpdate(DocumentEvent event){
			}

			public void changedUpdate(DocumentEvent event){
			}
		});
		if(!multiLine){
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		}
		if(!drawHint){
			setBorder(null);
		}
	}

	/**
	 * Completes the entry being typed at the end of the field with the first completion that
	 * starts with it; the added part stays selected, so typing goes on over it.
	 */
	private void complete(){
		String text = textPane.getText();
		if(!textPane.isEditable() || textPane.getCaretPosition() != text.length()){
			return;
		}
		int start = 0;
		for(int i = 0; i < text.length(); i++){
			if(new String(completionModel.separators).indexOf(text.charAt(i)) >= 0){
				start = i + 1;
			}
		}
		String typed = text.substring(start).trim();
		if(typed.length() == 0){
			return;
		}
		for(Iterator it = completionModel.completions.iterator(); it.hasNext();){
			String candidate = String.valueOf(it.next());
			if(candidate.length() > typed.length() && candidate.regionMatches(true, 0, typed, 0, typed.length())){
				completing = true;
				try{
					textPane.getDocument().insertString(text.length(), candidate.substring(typed.length()), null);
				}catch(BadLocationException e){
					return;
				}finally{
					completing = false;
				}
				textPane.select(text.length(), textPane.getDocument().getLength());
				return;
			}
		}
	}

	public JTextPane getTextPane(){
		return textPane;
	}

	public JTextComponent getTextComponent(){
		return textPane;
	}

	public CompletionModel getCompletionModel(){
		return completionModel;
	}

	/** The number of entries in the field. */
	public int getRecipientCount(){
		String[] entries = textPane.getText().split(";");
		int count = 0;
		for(int i = 0; i < entries.length; i++){
			if(entries[i].trim().length() > 0){
				count++;
			}
		}
		return count;
	}

	public void setText(String text){
		textPane.setText(text);
	}

	/** Replaces the entries with text ("a; b; ..."). */
	public void setRecipients(String text){
		setText(text);
	}

	public void setEditable(boolean editable){
		textPane.setEditable(editable);
	}

	/** Shows or hides the field. */
	public void setFieldVisible(boolean visible){
		setVisible(visible);
	}

	/** Appends an entry with its text, shown as the chip (the callers put the separator before it). */
	public void addRecipient(JComponent chip, String text){
		try{
			int length = textPane.getDocument().getLength();
			SimpleAttributeSet attributes = new SimpleAttributeSet();
			StyleConstants.setComponent(attributes, chip);
			textPane.getDocument().insertString(length, text.length() > 0 ? text : " ", attributes);
		}catch(BadLocationException e){
			throw new IllegalStateException(e);
		}
	}
}
