package com.uvc.gui.dnd;

import com.uvc.core.AbstractApplication;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * The base of the program's drag objects. While a drag runs it is the application's drag object
 * (getActiveDrag), its picture follows the mouse (on the glass pane where the platform draws no
 * drag images) and drop targets set its cursor.
 */
public abstract class DragTransferBase implements Transferable, DragSourceListener, DragSourceMotionListener {

	private static DragTransferBase activeDrag;

	protected AbstractApplication application;

	private DragSourceContext context;
	private Cursor cursor;
	private ImagePane imagePane;
	private JRootPane rootPane;
	private Component savedGlassPane;

	public DragTransferBase(AbstractApplication application){
		this.application = application;
	}

	/** The drag object of the drag that runs now, or null. */
	public static DragTransferBase getActiveDrag(){
		return activeDrag;
	}

	/** Starts dragging from source with image, whose point offset lies under the mouse. */
	public void startDrag(DragGestureEvent event, Component source, BufferedImage image, Point mouse, Point offset, JRootPane glassParent){
		startDrag(event, source, image, offset, (Cursor) null, glassParent);
	}

	/** Starts dragging the region of source; the image is drawn at the region. */
	public void startDrag(DragGestureEvent event, Component source, BufferedImage image, Rectangle region, Point offset, JRootPane glassParent){
		startDrag(event, source, image, offset, (Cursor) null, glassParent);
	}

	public void startDrag(DragGestureEvent event, Component source, BufferedImage image, Point offset, Cursor cursor, JRootPane glassParent){
		activeDrag = this;
		this.cursor = cursor;
		Point imageOffset = offset != null ? new Point(-offset.x, -offset.y) : new Point();
		if(image != null && !DragSource.isDragImageSupported() && glassParent != null){
			rootPane = glassParent;
			savedGlassPane = glassParent.getGlassPane();
			imagePane = new ImagePane(image, imageOffset);
			glassParent.setGlassPane(imagePane);
			imagePane.setVisible(true);
		}
		event.getDragSource().addDragSourceMotionListener(this);
		if(image != null && DragSource.isDragImageSupported()){
			event.startDrag(cursor, image, imageOffset, this, this);
		}else{
			event.startDrag(cursor, this, this);
		}
	}

	/**
	 * Offers files that were written after the drop ended on the clipboard, since a drag cannot
	 * start again without a mouse gesture.
	 */
	public void startDrag(File[] files){
		List list = Arrays.asList(files);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable(){
			public DataFlavor[] getTransferDataFlavors(){
				return new DataFlavor[]{DataFlavor.javaFileListFlavor};
			}

			public boolean isDataFlavorSupported(DataFlavor flavor){
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException{
				if(!isDataFlavorSupported(flavor)){
					throw new UnsupportedFlavorException(flavor);
				}
				return list;
			}
		}, null);
	}

	/** Shows cursor for the drop target under the mouse. */
	public void setDragCursor(Cursor cursor){
		this.cursor = cursor;
		if(context != null){
			context.setCursor(cursor);
		}
	}

	public void dragEnter(DragSourceDragEvent event){
		context = event.getDragSourceContext();
	}

	public void dragOver(DragSourceDragEvent event){
		context = event.getDragSourceContext();
	}

	public void dropActionChanged(DragSourceDragEvent event){
	}

	public void dragExit(DragSourceEvent event){
	}

	public void dragMouseMoved(DragSourceDragEvent event){
		if(imagePane != null){
			Point point = event.getLocation();
			SwingUtilities.convertPointFromScreen(point, imagePane);
			imagePane.moveTo(point);
		}
	}

	public void dragDropEnd(DragSourceDropEvent event){
		event.getDragSourceContext().getDragSource().removeDragSourceMotionListener(this);
		if(imagePane != null){
			imagePane.setVisible(false);
			rootPane.setGlassPane(savedGlassPane);
			imagePane = null;
		}
		context = null;
		if(activeDrag == this){
			activeDrag = null;
		}
	}

	/** A glass pane that draws the drag image at the mouse. */
	static class ImagePane extends JComponent {

		private final Image image;
		private final Point offset;
		private Point mouse;

		ImagePane(Image image, Point offset){
			this.image = image;
			this.offset = offset;
		}

		void moveTo(Point point){
			mouse = point;
			repaint();
		}

		protected void paintComponent(Graphics g){
			if(mouse != null){
				g.drawImage(image, mouse.x + offset.x, mouse.y + offset.y, null);
			}
		}
	}
}
