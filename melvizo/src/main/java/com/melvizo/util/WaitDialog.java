/*
 * Shows a fixed-size, non-resizable dialog with a centered message label above a progress bar that
 * prints its percentage; callers drive the bar through setMax and setValue and the label through
 * setMessage. Closing the window does nothing, so the calling code must hide or dispose it.
 */
package com.melvizo.util;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class WaitDialog
  extends JDialog {
    JLabel jLabel1 = null;
    JPanel panel = new JPanel();
    String message = "";
    /**
     * The range is 0 to 5 until setMax changes it; a value of 2 then shows as 40%.
     */
    private JProgressBar jpbProgress = new JProgressBar(JProgressBar.HORIZONTAL,
        0, 5);

    public WaitDialog(Frame owner, String title, boolean modal) {
      super(owner, title, modal);
      try {
        jbInit();
        this.setSize(250, 130);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void setMax(int max) {
      jpbProgress.setMaximum(max);
    }

    public void setValue(int val) {
      jpbProgress.setValue(val);
    }

    private void jbInit() throws Exception {
      // setMessage relies on this label, which starts with the empty message field.
      jLabel1 = new JLabel(message, JLabel.CENTER);
      this.getContentPane().setLayout(new BorderLayout());
      this.setResizable(false);
      panel.setLayout(new GridBagLayout());
      this.getContentPane().add(panel, BorderLayout.CENTER);
      jpbProgress.setStringPainted(true);
      panel.add(jLabel1,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE, new Insets(20,
          20, 10, 20), 0, 0));
      // Horizontal fill and weight 1.0 stretch the bar across the width, less the 10-pixel side
      // insets.
      panel.add(jpbProgress,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                       , GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 10, 10, 10), 0, 0));
      this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

    }

    public void setMessage(String newMessage) {
      jLabel1.setText(newMessage);
    }

  }
