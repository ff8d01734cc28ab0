package client.chat;

import com.uvc.gui.util.ScrollTimer;

import java.util.WeakHashMap;

import javax.swing.event.UndoableEditEvent;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The application's undo list: the edits of the modules (moves, flags, ...) and the typing in
 * message editors.
 */
public class UndoManager extends javax.swing.undo.UndoManager {

	/** The documents whose edits are taken. */
	private final WeakHashMap documents = new WeakHashMap();
	private boolean busy;

	/** True while an undo or redo runs; the document changes it makes are not edits. */
	public synchronized boolean isBusy(){
		return busy;
	}

	/**
	 * The operation just done can't be undone, and the edits before it can no longer be undone
	 * safely either: they are dropped.
	 */
	public synchronized void setLastOperationNotUndoableEdit(){
		discardAllEdits();
	}

	/**
	 * Called when the text of editor changed (at offset; removed: text was taken out); while the
	 * editor is editable its document's edits go into this list.
	 */
	public synchronized void process(JTextComponent editor, int bodyStart, int offset, boolean editable, boolean removed, int flags, ScrollTimer scroller){
		Document document = editor.getDocument();
		if(editable && !documents.containsKey(document)){
			documents.put(document, Boolean.TRUE);
			document.addUndoableEditListener(this);
		}else if(!editable && documents.containsKey(document)){
			documents.remove(document);
			document.removeUndoableEditListener(this);
		}
	}

	public void undoableEditHappened(UndoableEditEvent event){
		if(!isBusy()){
			super.undoableEditHappened(event);
		}
	}

	public void undo(){
		synchronized(this){
			busy = true;
		}
		try{
			super.undo();
		}finally{
			synchronized(this){
				busy = false;
			}
		}
	}

	public void redo(){
		synchronized(this){
			busy = true;
		}
		try{
			super.redo();
		}finally{
			synchronized(this){
				busy = false;
			}
		}
	}
}
