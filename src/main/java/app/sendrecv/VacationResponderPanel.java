/*
 * Shows a light yellow banner saying a vacation responder is active, with an Edit link. Clicking
 * Edit opens the application's preference dialog on the filters package's vacation responder
 * panel, built for the controller's accounts. The banner text is set again each time the panel is
 * made visible.
 */
package app.sendrecv;

import com.uvc.core.AbstractApplication;
import com.uvc.theme.Borders;
import com.uvc.gui.ActionFactory;
import com.uvc.ui.LocaleLabel;
import com.uvc.ui.Dialogs;
import com.uvc.ui.CustomPanel;
import com.uvc.ui.widgets.TokenLabel;
import com.uvc.module.PluggablePanelInterface;

import app.messenger.ui.MessageController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

public class VacationResponderPanel extends CustomPanel implements ActionListener {
  private AbstractApplication app;
  private MessageController registry;
  private TokenLabel editButton;

  public VacationResponderPanel(AbstractApplication app, MessageController registry) {
    super(true);
    
    initComponents();
    setBorder(new CompoundBorder(
        Borders.panelBorder(),
        BorderFactory.createEmptyBorder(5, 10, 5, 10)));
    this.app = app;
    this.registry = registry;
    editButton = new TokenLabel();
    // The command string passed here is the one actionPerformed compares before opening the
    // editor.
    editButton.setAction(ActionFactory.createAction(
        "Resources/LocaleInfo", "Edit", 
        "EditAction", this));
    editButton.setForeground(Color.blue);
    buttonPanel.add(editButton);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand() == "EditAction") {
      // The editor class has the same simple name as this class, so it must be written fully
      // qualified. It is the only item passed to the preference dialog.
      PluggablePanelInterface[] items = new PluggablePanelInterface[1];
      items[0] = 
        new app.filters.ui.VacationResponderPanel(app, 
            registry.getAccounts(), null, registry);
      app.showPreferenceDialog(Dialogs.getWindow(this), items, null);
    }
  }
  
  /**
   * The cast holds because initComponents always creates vacationLabel as a LocaleLabel.
   */
  private void refreshVacationLabel() {
    ((LocaleLabel)vacationLabel).setLocaleText(
        "Resources/Messenger/LocaleInfo", "VacationResponderActive");
  }
  
  @Override
  public void setVisible(boolean value) {
    super.setVisible(value);
    if (value) {
      refreshVacationLabel();
    }
  }
  
  /**
   * Runs inside the constructor before editButton is added. buttonPanel and vacationLabel are
   * declared without initializers, so the values set here are not reset later and buttonPanel
   * exists when the constructor uses it.
   */
  private void initComponents() {
    vacationLabel = new LocaleLabel();
    buttonPanel = new CustomPanel();
    
    // RGB 255, 255, 204, a pale yellow that sets the banner apart from surrounding panels.
    setBackground(new Color(255, 255, 204));
    setLayout(new BorderLayout());
    
    add(vacationLabel, BorderLayout.LINE_START);
    buttonPanel.setLayout(
        new FlowLayout(FlowLayout.LEADING, 5, 0));
    add(buttonPanel, BorderLayout.CENTER);
  }

  private JPanel buttonPanel;
  private JLabel vacationLabel;
  
}
