package com.uvc.gui.html;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * An HTML kit that is its own view factory, gives each kit its own style sheet (made by
 * createStyleSheet) and lets a click toggle the collapsible blocks.
 */
public class BaseHTMLEditorKit extends HTMLEditorKit implements ViewFactory {

	/** The editor the kit is installed in, or null. */
	protected JEditorPane editorPane;

	private final ViewFactory htmlFactory = new HTMLFactory();
	private StyleSheet styleSheet;

	private final MouseAdapter mouseHandler = new MouseAdapter(){
		public void mouseClicked(MouseEvent event){
			handleMouseClick(event);
		}

		public void mouseMoved(MouseEvent event){
			handleMouseMove(event);
		}
	};

	public void install(JEditorPane pane){
		super.install(pane);
		editorPane = pane;
		pane.addMouseListener(mouseHandler);
		pane.addMouseMotionListener(mouseHandler);
	}

	public void deinstall(JEditorPane pane){
		pane.removeMouseListener(mouseHandler);
		pane.removeMouseMotionListener(mouseHandler);
		editorPane = null;
		super.deinstall(pane);
	}

	public ViewFactory getViewFactory(){
		return this;
	}

	public View create(Element element){
		return htmlFactory.create(element);
	}

	public StyleSheet getStyleSheet(){
		if(styleSheet == null){
			styleSheet = createStyleSheet(super.getStyleSheet());
		}
		return styleSheet;
	}

	public void setStyleSheet(StyleSheet sheet){
		styleSheet = sheet;
	}

	/** The kit's style sheet, built on the shared default sheet next. */
	protected BaseStyleSheet createStyleSheet(StyleSheet next){
		return new BaseStyleSheet(next);
	}

	/** A click toggles the collapsible block under it; true when it did. */
	protected boolean handleMouseClick(MouseEvent event){
		if(editorPane == null){
			return false;
		}
		Shape[] alloc = new Shape[1];
		View view = findView(editorPane.getUI().getRootView(editorPane), event.getX(), event.getY(), alloc, false);
		return view instanceof CollapsibleBlockView && ((CollapsibleBlockView) view).handleClick(event.getPoint(), alloc[0]);
	}

	/** Called when the mouse moves over the editor. */
	protected void handleMouseMove(MouseEvent event){
	}

	/**
	 * The view at (x, y) below root, with its allocation in alloc[0]: the leaf view when leaf is
	 * set, else the innermost collapsible block (null when there is none).
	 */
	protected View findView(View root, float x, float y, Shape[] alloc, boolean leaf){
		Insets insets = editorPane != null ? editorPane.getInsets() : null;
		Shape shape = editorPane != null ? new Rectangle(insets.left, insets.top, editorPane.getWidth() - insets.left - insets.right, editorPane.getHeight() - insets.top - insets.bottom) : null;
		View view = root;
		View found = null;
		Shape foundShape = null;
		while(view != null && shape != null){
			if(view instanceof CollapsibleBlockView){
				found = view;
				foundShape = shape;
			}
			if(view.getViewCount() == 0){
				break;
			}
			int index = view.getViewIndex(x, y, shape);
			if(index < 0){
				break;
			}
			Shape child = view.getChildAllocation(index, shape);
			if(child == null){
				break;
			}
			view = view.getView(index);
			shape = child;
		}
		if(leaf){
			alloc[0] = shape;
			return view;
		}
		alloc[0] = foundShape;
		return found;
	}
}
