/*
 * Shows a block of text read-only in a scrolled area, with a single Close button that calls back
 * into the dialog through CloseListener.
 */
package app.messenger.ui;

import com.uvc.ui.ActionButton;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.BaseDialog;
import com.uvc.h.CustomTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextViewDialog extends BaseDialog
{
  private JTextArea textArea;
  private JScrollPane scrollPane;
  private JPanel buttonPanel;

  public TextViewDialog(Frame parent,boolean modal,String contents)
  {
    super(parent,modal);
    // The components must exist before the button and the text are added to them.
    initComponents();

    ActionButton closeButton=
        new ActionButton(ActionFactory.createAction("Resources/MainPackage/LocaleInfo","Close",
        "CloseAction",new CloseListener(this)));
    buttonPanel.add(closeButton);

    textArea.setText(contents);
    // Moves the caret to the start so the view opens at the top of the text rather than at its
    // end.
    textArea.setCaretPosition(0);
  }

  private void initComponents()
  {
    scrollPane=new JScrollPane();
    textArea=new CustomTextArea();
    buttonPanel=new JPanel();

    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    scrollPane.setPreferredSize(new Dimension(700,550));
    textArea.setEditable(false);
    scrollPane.setViewportView(textArea);
    getContentPane().add(scrollPane,BorderLayout.CENTER);

    buttonPanel.setLayout(new FlowLayout(FlowLayout.TRAILING,10,10));
    getContentPane().add(buttonPanel,BorderLayout.PAGE_END);
  }

}
