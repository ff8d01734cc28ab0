package com.uvc.print;

import com.uvc.utils.UVCLogger;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.text.JTextComponent;

/**
 * Prints the text of a text component on the default printer, after the print dialog unless
 * silent is set.
 */
public class PrintJob {

	private final JTextComponent text;
	private final boolean silent;

	public PrintJob(JTextComponent text, boolean silent){
		this.text = text;
		this.silent = silent;
	}

	/** Runs job; a failure is logged. */
	public static void print(PrintJob job){
		try{
			PrinterJob printer = PrinterJob.getPrinterJob();
			printer.setPrintable(job.text.getPrintable(null, null));
			if(job.silent || printer.printDialog()){
				printer.print();
			}
		}catch(PrinterException e){
			UVCLogger.log(e, "PrintJob: " + e, false);
		}
	}
}
