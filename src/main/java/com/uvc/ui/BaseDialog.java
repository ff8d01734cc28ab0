package com.uvc.ui;

import com.uvc.core.MenuBuilder;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.services.WindowInterface;
import com.uvc.services.WindowMenuInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * The base of the program's dialogs. A dialog either holds its own controls, with an OK hook
 * (doOk) that marks it accepted and closes it, or hosts a detail panel, whose tool bar and menu
 * items it shows and which it asks before closing.
 */
public class BaseDialog extends JDialog implements WindowInterface {

	/** The hosted detail panel, or null. */
	public AbstractDetailPanel detailPanel;
	/** The listener handed in with the detail panel. */
	protected Object listener;
	/** Runs once the dialog closes, when it was shown with showDialog. */
	private Runnable closeListener;
	/** The window mode chosen by the subclass (2 for a compose window). */
	protected int mode;
	/** The dialog's root pane. */
	protected JRootPane rootPanel;

	private boolean accepted;
	private JToolBar toolBar;
	private WindowMenuInterface windowMenu;

	public BaseDialog(Frame owner, boolean modal){
		super(owner, modal);
		init();
	}

	public BaseDialog(Dialog owner, boolean modal){
		super(owner, modal);
		init();
	}

	public BaseDialog(Frame owner, AbstractDetailPanel detailPanel, Object listener){
		super(owner, false);
		this.detailPanel = detailPanel;
		this.listener = listener;
		init();
	}

	private void init(){
		rootPanel = getRootPane();
		addComponentListener(new ComponentAdapter(){
			public void componentShown(ComponentEvent event){
				onShow();
			}

			public void componentHidden(ComponentEvent event){
				onHidden();
			}
		});
		// Closed by its close button or Escape, a dialog is closed as by closeDialog; a subclass
		// that hides or handles the close itself sets another close operation.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent event){
				if(getDefaultCloseOperation() == DISPOSE_ON_CLOSE){
					closeDialog();
				}
			}
		});
	}

	/** Called each time the dialog is shown. */
	protected void onShow(){
		onShown();
	}

	protected void onShown(){
	}

	/** Called each time the dialog is hidden. */
	public void onHidden(){
	}

	/** The OK hook: marks the dialog accepted and closes it; false keeps it open. */
	public boolean doOk(){
		setAccepted(true);
		closeDialog();
		return true;
	}

	public void doCancel(){
		setAccepted(false);
		closeDialog();
	}

	public void setAccepted(boolean accepted){
		this.accepted = accepted;
	}

	public void setConfirmed(boolean confirmed){
		setAccepted(confirmed);
	}

	public boolean isAccepted(){
		return accepted;
	}

	/** Shows the dialog over parent; closeListener runs once it closes. */
	public void showDialog(Component parent, Runnable closeListener, boolean center){
		this.closeListener = closeListener;
		show(parent, isModal());
	}

	public void closeDialog(){
		setVisible(false);
		dispose();
		if(closeListener != null){
			closeListener.run();
			closeListener = null;
		}
	}

	public void close(){
		closeDialog();
	}

	/** Also lets go of the dialog's Window menu. */
	public void dispose(){
		if(windowMenu != null){
			windowMenu.releaseWindowMenu();
			windowMenu = null;
		}
		super.dispose();
	}

	/** Shows the wait cursor while working. */
	public void setWorking(boolean working){
		setCursor(working ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
	}

	/** Escape then acts as the window's close button. */
	public void setCloseOnEscape(boolean closeOnEscape){
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		if(closeOnEscape){
			rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "CloseOnEscape");
			rootPanel.getActionMap().put("CloseOnEscape", new AbstractAction(){
				public void actionPerformed(ActionEvent event){
					dispatchEvent(new WindowEvent(BaseDialog.this, WindowEvent.WINDOW_CLOSING));
				}
			});
		}else{
			rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
		}
	}

	/** Shows the dialog over the given component. */
	public void show(Component parent, boolean modal){
		setModal(modal);
		if(getWidth() == 0 || getHeight() == 0){
			pack();
		}
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	// ---- detail panel host

	public AbstractDetailPanel getDetailPanel(){
		return detailPanel;
	}

	/** Puts the tool bar of the hosted panel above the content. */
	public void initLayout(){
		toolBar = new OrientedToolBar();
		toolBar.setRollover(true);
		getContentPane().add(toolBar, BorderLayout.NORTH);
	}

	public void setToolbarItems(ModuleActionComponentData[] items){
		if(toolBar == null){
			initLayout();
		}
		toolBar.removeAll();
		for(int i = 0; i < items.length; i++){
			toolBar.add(items[i].getComponent());
		}
		toolBar.revalidate();
	}

	public void setMenuItems(ModuleActionComponentData[] items){
		JMenuBar menuBar = new JMenuBar();
		for(int i = 0; i < items.length; i++){
			menuBar.add(items[i].getComponent());
		}
		setJMenuBar(menuBar);
		rootPanel.revalidate();
	}

	/** The Window menu of this dialog, made by the builder; it is let go when the dialog is disposed. */
	public WindowMenuInterface createWindowMenu(MenuBuilder builder, boolean modal, boolean standalone){
		windowMenu = builder.getWindowMenuHandler(this, modal, standalone);
		return windowMenu;
	}

	/** Puts the Window menu into the dialog's menu bar. */
	public void installMenu(MenuBuilder builder, boolean modal, boolean standalone){
		JMenuBar menuBar = getJMenuBar() != null ? getJMenuBar() : new JMenuBar();
		menuBar.add(createWindowMenu(builder, modal, standalone).getWindowMenu());
		setJMenuBar(menuBar);
	}

	/** Sizes the dialog to its content and centres it on its owner. */
	public void setupWindowLocation(boolean alwaysOnTop, int screenWidth){
		pack();
		setLocationRelativeTo(getOwner());
	}

	public void afterOpen(){
		if(detailPanel != null){
			detailPanel.requestFocusInWindow();
		}
	}

	public void activate(){
		toFront();
		requestFocus();
	}

	/** Closes the dialog when the hosted panel agrees (asking to save first when askToSave). */
	public void doClose(boolean askToSave){
		if(detailPanel == null || detailPanel.componentClosing(askToSave)){
			closeDialog();
		}
	}
}
