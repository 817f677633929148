/*
 * Asks for a password in a dialog, modal by default: Enter in the field or the OK button stores
 * the typed text, Cancel stores null, and either way the field is cleared and the dialog hidden.
 * Callers show the dialog and then read getPassword().
 */
package com.melvizo.util;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog implements ActionListener {
  
  private JPasswordField passField = new JPasswordField();
  /**
   * Stays null until OK or Enter; Cancel resets it to null, so a cancelled prompt never returns an
   * earlier password.
   */
  private String         passString = null;
  
  public PasswordDialog(Frame frame, String title, boolean modal) {
    super(frame, title, modal);
    
    // Layout errors are printed rather than thrown, so the constructor still returns a dialog.
    try {
      jbInit();
      pack();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public PasswordDialog() {
    this(null, "Password", true);
  }
  
  public void actionPerformed(ActionEvent e) {
    // The field's own action event carries its text as the command, so its source is checked
    // separately to make Enter act like OK.
    if(e.getActionCommand().equals("OK") || e.getSource() == passField) {
      passString = new String(passField.getPassword());
    } else {
      passString = null;
    }
    // Clearing here means the next showing starts empty.
    passField.setText("");
    setVisible(false);
  }
  
  public String getPassword() {
    return passString;
  }
  
  void jbInit() throws Exception {
    
    JPanel panel = new JPanel(new GridBagLayout());
    JLabel label = new JLabel("Password:");
    
    passField.setColumns(10);
    passField.addActionListener(this);
    
    JPanel buttonPanel = new JPanel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();
    
    okButton.setText("OK");
    okButton.addActionListener(this);
    cancelButton.setText("Cancel");
    cancelButton.addActionListener(this);
    
    getContentPane().add(panel);
    panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
    panel.add(passField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
    
    // Spanning both columns centres the buttons under the label and field.
    panel.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
  }
}
