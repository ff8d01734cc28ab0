package printing;

import com.uvc.module.AbstractPreferencePanel;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The base of the print pages of the print dialog: a page setup tab (paper, orientation and
 * margins in inches, kept in the properties under a prefix) and the printing of the document
 * that the subclass prepares.
 */
public abstract class PrintPanel extends AbstractPreferencePanel {

	private static final String[] PAPERS = {"Letter", "Legal", "A4"};
	private static final double[][] PAPER_SIZES = {{8.5, 11}, {8.5, 14}, {8.27, 11.69}};

	/** The properties the page setup is kept in. */
	protected Properties properties;
	/** True for the page shown first in the dialog. */
	protected boolean bDefaultPanel;
	/** The page setup tab, built by initPage. */
	protected JPanel pageSetup;

	private String prefix;
	private JComboBox paperBox;
	private JComboBox orientationBox;
	private JSpinner[] margins;
	private boolean modified;

	/** Builds the document to print on the job: the Printable for the page format. */
	public abstract Object prepareDocument(Object job, PageFormat pageFormat);

	/**
	 * Builds pageSetup from the properties under prefix, starting from the given paper and
	 * margins where nothing is kept. landscape is the first orientation.
	 */
	protected void initPage(String prefix, boolean automaticChanges, String pageSetupMode, String paperType, boolean landscape, double top, double left, double right, double bottom){
		this.prefix = prefix;
		pageSetup = new JPanel(new GridBagLayout());
		paperBox = new JComboBox(PAPERS);
		paperBox.setSelectedItem(value("Paper", paperType));
		orientationBox = new JComboBox(new String[]{LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Portrait"), LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Landscape")});
		orientationBox.setSelectedIndex(Boolean.parseBoolean(value("Landscape", String.valueOf(landscape))) ? 1 : 0);
		String[] names = {"Top", "Left", "Right", "Bottom"};
		double[] values = {top, left, right, bottom};
		margins = new JSpinner[4];
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 8, 4, 8);
		c.anchor = GridBagConstraints.WEST;
		addRow(c, 0, "Paper", paperBox);
		addRow(c, 1, "Orientation", orientationBox);
		for(int i = 0; i < 4; i++){
			double margin = Double.parseDouble(value(names[i], String.valueOf(values[i])));
			margins[i] = new JSpinner(new SpinnerNumberModel(margin, 0.0, 3.0, 0.05));
			addRow(c, i + 2, names[i], margins[i]);
		}
	}

	private void addRow(GridBagConstraints c, int row, String key, java.awt.Component field){
		c.gridy = row;
		c.gridx = 0;
		pageSetup.add(new JLabel(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", key)), c);
		c.gridx = 1;
		pageSetup.add(field, c);
	}

	private String value(String key, String defaultValue){
		// the one-argument form: the user's property stores read getProperty(a, b) as (section, key)
		String value = properties != null ? properties.getProperty(prefix + "." + key) : null;
		return value != null ? value : defaultValue;
	}

	/** The page format of the page setup. */
	protected PageFormat getPageFormat(){
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		int index = Math.max(0, paperBox.getSelectedIndex());
		double width = PAPER_SIZES[index][0] * 72;
		double height = PAPER_SIZES[index][1] * 72;
		paper.setSize(width, height);
		double top = margin(0) * 72, left = margin(1) * 72, right = margin(2) * 72, bottom = margin(3) * 72;
		paper.setImageableArea(left, top, width - left - right, height - top - bottom);
		format.setPaper(paper);
		format.setOrientation(orientationBox.getSelectedIndex() == 1 ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}

	private double margin(int i){
		return ((Number) margins[i].getValue()).doubleValue();
	}

	/** Keeps the page setup in the properties. */
	protected void savePageSetup(){
		if(properties == null || pageSetup == null){
			return;
		}
		properties.setProperty(prefix + ".Paper", (String) paperBox.getSelectedItem());
		properties.setProperty(prefix + ".Landscape", String.valueOf(orientationBox.getSelectedIndex() == 1));
		String[] names = {"Top", "Left", "Right", "Bottom"};
		for(int i = 0; i < 4; i++){
			properties.setProperty(prefix + "." + names[i], String.valueOf(margin(i)));
		}
		modified = true;
	}

	/** Keeps the page setup, then asks for the printer and prints the prepared document. */
	protected void printPages(){
		savePageSetup();
		PrinterJob job = PrinterJob.getPrinterJob();
		PageFormat format = getPageFormat();
		Object document = prepareDocument(job, format);
		if(!(document instanceof Printable)){
			return;
		}
		job.setPrintable((Printable) document, format);
		try{
			if(job.printDialog()){
				job.print();
			}
		}catch(PrinterException e){
			UVCLogger.log(e, "PrintPanel: " + e, false);
		}
	}

	/** Type 1: the page setup was kept in the user's properties. */
	public boolean isModified(int type){
		return type == 1 && modified;
	}
}
