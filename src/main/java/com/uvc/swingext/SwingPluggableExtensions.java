package com.uvc.swingext;

import com.uvc.utils.LocaleUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
 * The shell's desktop extensions: the kinds of buttons the program uses, tabbed panes and button
 * strips, searching rows by typing, and, on the instance the shell holds, notification popups,
 * window flashing, native files and the user's idle time.
 */
public class SwingPluggableExtensions {

	private volatile long lastInputTime = System.currentTimeMillis();

	/** Starts tracking the user's input for getIdleTime. */
	public SwingPluggableExtensions(){
		if(!GraphicsEnvironment.isHeadless()){
			Toolkit.getDefaultToolkit().addAWTEventListener(event -> lastInputTime = System.currentTimeMillis(), AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}
	}

	/** A flat tool button for the action. */
	public static JButton createButton(Action action){
		JButton button = new JButton(action);
		button.setFocusable(false);
		button.setRolloverEnabled(true);
		return button;
	}

	public static JToggleButton createToggleButton(Action action){
		JToggleButton button = new JToggleButton(action);
		button.setFocusable(false);
		return button;
	}

	/** A button drawn as a link: no border, a hand cursor. */
	public static JButton createLinkButton(Action action){
		JButton button = new JButton(action);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return button;
	}

	/**
	 * A button that opens a popup menu below itself. Before the menu shows, listener gets an event
	 * whose source is the menu, so it can fill it; with arrow set the button shows a down arrow.
	 */
	public static JButton createMenuButton(Action action, boolean arrow, ActionListener listener){
		JButton button = createButton(action);
		if(arrow && action == null){
			button.setText("\u25be");
		}
		JPopupMenu menu = new JPopupMenu();
		button.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent event){
				if(!button.isEnabled()){
					return;
				}
				menu.removeAll();
				if(listener != null){
					listener.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
				}
				if(menu.getComponentCount() > 0){
					menu.show(button, 0, button.getHeight());
				}
			}
		});
		return button;
	}

	/** Typing in the list selects the next row whose text contains what was typed. */
	public static void install(JList list){
		list.addKeyListener(new RowSearch(list));
	}

	/** Typing in the table selects the next row that its RowSearchableInterface model matches. */
	public static void install(JTable table){
		table.addKeyListener(new RowSearch(table));
	}

	public static AdvancedTabbedPaneInterface getAdvancedTabbedPane(){
		return new AdvancedTabbedPane();
	}

	public static ButtonStripHandlerInterface getButtonStripHandler(){
		return new ButtonStrip();
	}

	/**
	 * Asks for a folder, starting in directory; the chosen folder's path goes to listener as the
	 * command of an event.
	 */
	public static void showDirectoryChooser(String directory, Window parent, String approveText, FileFilter filter, ActionListener listener, JRootPane rootPane){
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(filter != null){
			chooser.setFileFilter(filter);
		}
		if(chooser.showDialog(rootPane != null ? rootPane : parent, approveText) == JFileChooser.APPROVE_OPTION && listener != null){
			listener.actionPerformed(new ActionEvent(chooser, ActionEvent.ACTION_PERFORMED, chooser.getSelectedFile().getPath()));
		}
	}

	/**
	 * Shows html in a small window at the bottom right of the screen for millis milliseconds;
	 * the window is shifted up by offset pixels. A click on it runs clickTask and closes it.
	 */
	public void notifyMessage(String html, int millis, int offset, Runnable clickTask){
		SwingUtilities.invokeLater(() -> {
			JWindow window = new JWindow();
			JLabel label = new JLabel(html.startsWith("<html>") ? html : "<html>" + html + "</html>");
			label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(8, 10, 8, 10)));
			label.setOpaque(true);
			label.setBackground(UIManager.getColor("ToolTip.background"));
			window.getContentPane().add(label);
			window.pack();
			Dimension size = window.getSize();
			size.width = Math.max(size.width, 220);
			window.setSize(size);
			Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			window.setLocation(screen.x + screen.width - size.width - 10, screen.y + screen.height - size.height - 10 - offset);
			window.setAlwaysOnTop(true);
			Timer timer = new Timer(millis, event -> window.dispose());
			timer.setRepeats(false);
			label.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent event){
					timer.stop();
					window.dispose();
					if(clickTask != null){
						clickTask.run();
					}
				}
			});
			window.setVisible(true);
			timer.start();
		});
	}

	/** The root pane over which drag images and sheets of component are drawn. */
	public JRootPane getGlassPaneParent(Component component){
		return SwingUtilities.getRootPane(component);
	}

	/**
	 * Asks the desktop to draw the user's attention to window (to the application for null);
	 * false when the desktop can't.
	 */
	public boolean flashWindow(Window window){
		if(!Taskbar.isTaskbarSupported()){
			return false;
		}
		Taskbar taskbar = Taskbar.getTaskbar();
		if(window != null && taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)){
			taskbar.requestWindowUserAttention(window);
		}else if(taskbar.isSupported(Taskbar.Feature.USER_ATTENTION)){
			taskbar.requestUserAttention(true, false);
		}else{
			return false;
		}
		return true;
	}

	/** Opens the file or folder with the desktop's program for it, or for editing when edit is set. */
	public void openNativeFile(File file, boolean edit) throws IOException{
		if(edit){
			Desktop.getDesktop().edit(file);
		}else{
			Desktop.getDesktop().open(file);
		}
	}

	/** The desktop's icon for the file at the given size. */
	public Icon getNativeFileIcon(File file, int size){
		return FileSystemView.getFileSystemView().getSystemIcon(file, size, size);
	}

	/** Seconds since the user last used the keyboard or mouse in the program. */
	public int getIdleTime(){
		return (int) ((System.currentTimeMillis() - lastInputTime) / 1000);
	}

	/** The button strip: joined buttons in a row, with one button group per strip. */
	static class ButtonStrip implements ButtonStripHandlerInterface {

		private ButtonGroup group = new ButtonGroup();

		public JComponent createContainer(){
			group = new ButtonGroup();
			JPanel strip = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING, 0, 0));
			strip.setOpaque(false);
			return strip;
		}

		public AbstractButton createButton(String bundle, String key, Icon icon, boolean first, boolean last, ActionListener listener, boolean toggle, boolean grouped){
			AbstractButton button = toggle ? new JToggleButton() : new JButton();
			button.setText(LocaleUtils.getString(bundle, key));
			button.setIcon(icon);
			button.setHorizontalTextPosition(AbstractButton.LEADING);
			button.setFocusable(false);
			button.putClientProperty("JButton.buttonType", "segmented");
			button.putClientProperty("JButton.segmentPosition", first && last ? "only" : first ? "first" : last ? "last" : "middle");
			if(listener != null){
				button.addActionListener(listener);
			}
			if(toggle && grouped){
				group.add(button);
			}
			return button;
		}
	}
}
