package com.melvizo.update;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

/**
 * A small dialog with a progress bar for the file transfers of {@link Communicator}.
 */
public class ProgressDialog extends JDialog {
  private JProgressBar progressBar = new JProgressBar();

  public ProgressDialog(Frame owner, String title) {
    super(owner, title, false);
    progressBar.setStringPainted(true);
    getContentPane().add(progressBar);
    setSize(300, 70);
    setLocationRelativeTo(owner);
  }

  public void setValue(int value) {
    progressBar.setValue(value);
  }

  public void setMaximum(int max) {
    progressBar.setMaximum(max);
  }

  public int getMaximum() {
    return progressBar.getMaximum();
  }
}
