/*
 * Builds a read-only HTML pane in a scrolling dialog, loads index.htm from a classpath folder,
 * and, as its own hyperlink listener, loads each clicked link into the same pane.
 */
package help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A window showing the HTML help pages under a resource folder, starting at its index.htm; links
 * open within it.
 */
public class HelpDialog extends JDialog implements HyperlinkListener {
	final JEditorPane page;

	public HelpDialog(JDialog owner, boolean modal, String folder, String title, boolean resizable) {
		super(owner, title, modal);
		page = new JEditorPane();
		page.setEditable(false);
		page.setContentType("text/html");
		page.addHyperlinkListener(this);
		// The folder is joined as is, so it needs a trailing slash: "/help/" gives
		// "/help/index.htm". When no resource is found, the pane stays empty.
		URL url = HelpDialog.class.getResource(folder + "index.htm");
		try {
			if (url != null) {
				page.setPage(url);
			}
		} catch (IOException e) {
			// A page that fails to load shows the exception text instead.
			page.setText(e.toString());
		}
		getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
		setResizable(resizable);
		setSize(new Dimension(600, 480));
		setLocationRelativeTo(owner);
		// Hiding rather than disposing lets the same dialog be shown again.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Hover events and links without a resolvable URL are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
			try {
				page.setPage(e.getURL());
			} catch (IOException ex) {
				page.setText(ex.toString());
			}
		}
	}
}
