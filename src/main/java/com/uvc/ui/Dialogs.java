/*
 * Shows option-pane messages and confirm dialogs, and finds the window or frame that holds a
 * component. Both show paths first check for the event dispatch thread; off it they repost
 * themselves with invokeLater and return at once. A confirm dialog never returns its answer: a
 * listener on the pane's value hands (action, result) to notifyListener, which picks the listener
 * type. Owners arrive as Object, and anything that is not a Component becomes a null parent. The
 * methods named show, confirm, showOptionDialog and the various window getters only forward to
 * showMessage, showConfirm or getWindow.
 */
package com.uvc.ui;

import com.uvc.gui.DialogResultListener;
import com.uvc.gui.dialogs.DialogListener;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Message and confirm dialogs (option panes) and the lookup of a component's window.
 * A confirm dialog hands its action id and the chosen option (JOptionPane.YES_OPTION, ...,
 * CLOSED_OPTION) to the listener, which may be any of the dialog-result listener types.
 */
public class Dialogs {

	public static void showMessage(Object owner, Object message, String title, int messageType, boolean modal){
		// The call is reposted with the same arguments, so the calling thread is never blocked,
		// even for a modal dialog.
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(() -> showMessage(owner, message, title, messageType, modal));
			return;
		}
		JOptionPane pane = new JOptionPane(message, messageType);
		JDialog dialog = pane.createDialog(asComponent(owner), title);
		// Disposing on hide frees the dialog's native window once the pane has hidden it.
		disposeWhenHidden(dialog);
		// When modal, setVisible blocks the dispatch thread until the dialog is hidden; otherwise
		// it returns at once.
		dialog.setModal(modal);
		dialog.setVisible(true);
	}

	/** A modal message. */
	public static void showMessage(Object owner, Object message, String title, int messageType){
		showMessage(owner, message, title, messageType, true);
	}

	/** Asks a yes/no question and waits: JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION. */
	public static int showConfirm(Object owner, Object message, String title){
		// This form does not switch threads and returns the pane's answer directly.
		return JOptionPane.showConfirmDialog(asComponent(owner), message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	/** Asks for a line of text and waits: the text, or null when cancelled. */
	public static String showInput(Object owner, String title, Object message){
		// Note the parameter order: title comes before message here, but after it in showConfirm.
		return JOptionPane.showInputDialog(asComponent(owner), message, title, JOptionPane.QUESTION_MESSAGE);
	}

	public static void show(Object owner, Object message, String title, int messageType, boolean modal){
		showMessage(owner, message, title, messageType, modal);
	}

	/**
	 * Asks with the given option type (JOptionPane.YES_NO_OPTION, ...; another value gives
	 * YES_NO_CANCEL_OPTION) and hands (action, chosen option) to the listener.
	 */
	public static void showConfirm(Object owner, Object message, String title, int optionType, int messageType, int action, Object listener, boolean modal){
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(() -> showConfirm(owner, message, title, optionType, messageType, action, listener, modal));
			return;
		}
		int type = optionType;
		// YES_NO_CANCEL_OPTION itself and any unknown value both end up as YES_NO_CANCEL_OPTION.
		if(type != JOptionPane.DEFAULT_OPTION && type != JOptionPane.YES_NO_OPTION && type != JOptionPane.OK_CANCEL_OPTION){
			type = JOptionPane.YES_NO_CANCEL_OPTION;
		}
		JOptionPane pane = new JOptionPane(message, messageType, type);
		JDialog dialog = pane.createDialog(asComponent(owner), title);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> {
			Object value = event.getNewValue();
			// The pane resets its value to UNINITIALIZED_VALUE when the dialog is shown; that
			// change is skipped.
			if(value == JOptionPane.UNINITIALIZED_VALUE){
				return;
			}
			// A button sets an Integer, e.g. Yes gives YES_OPTION. Closing the window sets null,
			// which reports CLOSED_OPTION.
			int result = value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
			notifyListener(listener, action, result);
		});
		disposeWhenHidden(dialog);
		dialog.setModal(modal);
		// The value listener is added before this call, since a modal setVisible only returns
		// after the answer has been given.
		dialog.setVisible(true);
	}

	public static void confirm(Object owner, Object message, String title, int optionType, int messageType, int action, Object listener, boolean modal){
		showConfirm(owner, message, title, optionType, messageType, action, listener, modal);
	}

	public static void showOptionDialog(Object owner, Object message, String title, int optionType, int messageType, int action, Object listener, boolean modal){
		showConfirm(owner, message, title, optionType, messageType, action, listener, modal);
	}

	public static void show(Object owner, Object message, String title, int optionType, int messageType, int action, Object listener, boolean modal){
		showConfirm(owner, message, title, optionType, messageType, action, listener, modal);
	}

	private static void notifyListener(Object listener, int action, int result){
		// Only the first type that matches in this order is called. A null listener or one of an
		// unknown type is ignored.
		if(listener instanceof ConfirmListener){
			((ConfirmListener) listener).onStateChanged(action, result);
		}else if(listener instanceof ConfirmationListener){
			((ConfirmationListener) listener).handleConfirmation(action, result);
		}else if(listener instanceof DialogButtonListener){
			((DialogButtonListener) listener).buttonClicked(action, result);
		}else if(listener instanceof DialogCallback){
			((DialogCallback) listener).handleAction(action, result);
		}else if(listener instanceof OptionListener){
			((OptionListener) listener).onOptionSelected(action, result);
		}else if(listener instanceof StatusListener){
			((StatusListener) listener).onStatusChanged(action, result);
		}else if(listener instanceof DialogResultListener){
			((DialogResultListener) listener).onResult(action, result);
		}else if(listener instanceof DialogListener){
			((DialogListener) listener).onDialogResult(action, result);
		}
	}

	public static void disposeWhenHidden(JDialog dialog){
		dialog.addComponentListener(new ComponentAdapter(){
			@Override
			public void componentHidden(ComponentEvent e){
				dialog.dispose();
			}
		});
	}

	private static Component asComponent(Object owner){
		return owner instanceof Component ? (Component) owner : null;
	}

	/** The window that holds the component (the component itself when it is a window), or null. */
	public static Window getWindow(Object component){
		if(component instanceof Window){
			return (Window) component;
		}
		return component instanceof Component ? SwingUtilities.getWindowAncestor((Component) component) : null;
	}

	public static Window getWindowForComponent(Object component){
		return getWindow(component);
	}

	public static Window findWindow(Object component){
		return getWindow(component);
	}

	public static Window findParentWindow(Object component){
		return getWindow(component);
	}

	public static Window getOwnerWindow(Object component){
		return getWindow(component);
	}

	public static Window getOwner(Object component){
		return getWindow(component);
	}

	/** The frame that holds the component, else the option panes' shared root frame. */
	public static Frame getFrameForComponent(Object component){
		Component c = asComponent(component);
		// This walks up through parents, and through owners at windows. For example, a button in a
		// dialog owned by frame F climbs to the dialog, then to F.
		while(c != null && !(c instanceof Frame)){
			c = c instanceof Window ? ((Window) c).getOwner() : c.getParent();
		}
		// A null or non-Component argument, or a chain without a Frame, gives the shared root
		// frame.
		return c != null ? (Frame) c : JOptionPane.getRootFrame();
	}
}
