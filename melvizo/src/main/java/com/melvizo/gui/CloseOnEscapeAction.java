/*
 * Binds Escape on a frame's or dialog's root pane so that pressing it anywhere in that focused
 * window hides the window.
 */
package com.melvizo.gui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class CloseOnEscapeAction extends AbstractAction
{
  private Window window;

  public CloseOnEscapeAction(JFrame frame)
  {
    init(frame.getRootPane());
    window = frame;
  }

  public CloseOnEscapeAction(JDialog frame)
  {
    init(frame.getRootPane());
    window = frame;
  }

  private void init(JRootPane rootPane)
  {
    // WHEN_IN_FOCUSED_WINDOW fires whichever child holds focus; the shared "closeonesc" key links
    // this input-map entry to the action below.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeonesc");
    rootPane.getActionMap().put("closeonesc", this);
  }

  public void actionPerformed(ActionEvent evt)
  {
    // Hides rather than disposes, so the window can be shown again.
    window.setVisible(false);
  }
}
