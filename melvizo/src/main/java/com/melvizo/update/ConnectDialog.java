/*
 * Shows a modal "Connecting" dialog whose single Cancel button interrupts the thread given to the
 * constructor and hides the dialog. Callers use showDial to set a flag and showDialog to show or
 * hide the dialog, with the flag overriding any request to show.
 */
package com.melvizo.update;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ConnectDialog extends JDialog {
  private JOptionPane optionPane;
  private Thread thread;
  boolean doShow = true;

  public ConnectDialog(Frame aFrame, Thread thread) {
    // Modal, so setVisible(true) blocks the caller until the dialog is hidden.
    super(aFrame, true);
    this.thread = thread;
    setTitle("Connecting");
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Offsets the top-left corner from screen centre, e.g. 1920x1080 places it at 860,490.
    setLocation(d.width/2 - 100,d.height/2 - 50);
    Object[] options = {"Cancel"};
    optionPane = new JOptionPane("Connecting to MSG",
                                    JOptionPane.INFORMATION_MESSAGE,
                                    JOptionPane.DEFAULT_OPTION,
                                    null, options);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setContentPane(optionPane);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent we) {
        optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
      }
    });
    pack();
    optionPane.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if(isVisible()
                       && (e.getSource() == optionPane)
                       && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                           prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
          Object value = optionPane.getValue();
          if(value == JOptionPane.UNINITIALIZED_VALUE)
            return;
          // Resetting lets the same button fire again later; this reset re-enters the listener and
          // returns at the UNINITIALIZED check.
          optionPane.setValue(
              JOptionPane.UNINITIALIZED_VALUE);
          // cancel stops the connecting thread
          if(value.equals(options[0])) {
            ConnectDialog.this.thread.interrupt();
            ConnectDialog.this.setVisible(false);
          }
        }
      }
    });
  }

  public void showDial(boolean show) {doShow = show;}
  public void showDialog(boolean show) {
    // A false doShow hides the dialog whatever show asks.
    if(!doShow) {
      this.setVisible(false);
      return;
    }
    if(show)
      this.setVisible(show);
    else
      this.setVisible(false);
  }
}
