package com.uvc.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.SwingConstants;

/**
 * Prints a body (a Printable) below a styled header on the first page, with a header and a footer
 * line on every page. The lines are MessageFormats of {0} the page number and {1} the title, set
 * to the left, centre or right (SwingConstants.LEFT, CENTER, RIGHT).
 */
public class ResizeablePrintContext implements Printable {

	private static final int LINE = 14;

	private final Printable body;
	private final FileImportDialog header;
	private final MessageFormat headerFormat;
	private final int headerAlignment;
	private final MessageFormat footerFormat;
	private final int footerAlignment;
	private final PageFormat pageFormat;
	private final int pageLimit;
	private String title = "";
	private double headerHeight = -1;

	/** pageLimit is the largest number of pages to print, -1 for all. */
	public ResizeablePrintContext(Printable body, FileImportDialog header, MessageFormat headerFormat, int headerAlignment, MessageFormat footerFormat, int footerAlignment, PageFormat pageFormat, int pageLimit){
		this.body = body;
		this.header = header;
		this.headerFormat = headerFormat;
		this.headerAlignment = headerAlignment;
		this.footerFormat = footerFormat;
		this.footerAlignment = footerAlignment;
		this.pageFormat = pageFormat;
		this.pageLimit = pageLimit;
	}

	public void setTitle(String title){
		this.title = title != null ? title : "";
	}

	public PageFormat getPageFormat(){
		return pageFormat;
	}

	public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException{
		if(pageLimit >= 0 && pageIndex >= pageLimit){
			return NO_SUCH_PAGE;
		}
		double x = format.getImageableX();
		double y = format.getImageableY();
		double width = format.getImageableWidth();
		double height = format.getImageableHeight();
		if(headerHeight < 0){
			headerHeight = 0;
			if(header != null){
				header.setSize((int) width, Short.MAX_VALUE);
				headerHeight = header.getPreferredSize().height + LINE / 2;
			}
		}
		// The body gets the same reduced area on every page, so its page breaks stay stable (the
		// area is reduced in the paper's axes, which are rotated against the page's in landscape).
		PageFormat bodyFormat = (PageFormat) format.clone();
		Paper bodyPaper = (Paper) format.getPaper().clone();
		double top = LINE + headerHeight;
		double bodyHeight = Math.max(LINE, height - top - LINE);
		if(format.getOrientation() == PageFormat.PORTRAIT){
			bodyPaper.setImageableArea(x, y + top, width, bodyHeight);
		}else if(format.getOrientation() == PageFormat.LANDSCAPE){
			bodyPaper.setImageableArea(y + top, bodyPaper.getImageableY(), bodyHeight, bodyPaper.getImageableHeight());
		}else{
			bodyPaper.setImageableArea(bodyPaper.getWidth() - y - top - bodyHeight, bodyPaper.getImageableY(), bodyHeight, bodyPaper.getImageableHeight());
		}
		bodyFormat.setPaper(bodyPaper);
		int result = body.print(g, bodyFormat, pageIndex);
		if(result == NO_SUCH_PAGE){
			return NO_SUCH_PAGE;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(g2.getFont().deriveFont(9f));
		Object[] arguments = {Integer.valueOf(pageIndex + 1), title};
		drawLine(g2, headerFormat, arguments, headerAlignment, x, y + LINE - 3, width);
		drawLine(g2, footerFormat, arguments, footerAlignment, x, y + height - 3, width);
		if(pageIndex == 0 && header != null){
			Graphics2D headerGraphics = (Graphics2D) g2.create();
			headerGraphics.translate(x, y + LINE);
			header.setBounds(0, 0, (int) width, (int) headerHeight);
			header.print(headerGraphics);
			headerGraphics.dispose();
		}
		g2.dispose();
		return PAGE_EXISTS;
	}

	private static void drawLine(Graphics2D g, MessageFormat format, Object[] arguments, int alignment, double x, double y, double width){
		if(format == null){
			return;
		}
		String text = format.format(arguments);
		int textWidth = g.getFontMetrics().stringWidth(text);
		double left = x;
		if(alignment == SwingConstants.CENTER){
			left = x + (width - textWidth) / 2;
		}else if(alignment == SwingConstants.RIGHT){
			left = x + width - textWidth;
		}
		g.drawString(text, (float) left, (float) y);
	}
}
