package com.melvizo;

import com.melvizo.comm.MSGCommStrings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Answers the option panes that the code under test shows, as a user would, and keeps their messages. */
public class DialogAnswerer implements AutoCloseable {
  /**
   * Filled from the event thread under its own lock. Other threads should read it through seen().
   */
  public final List<String> messages = new ArrayList<String>();
  private final List<String[]> rules = new ArrayList<String[]>();
  private String pickFrom;
  private volatile boolean running = true;

  /** a pane whose message contains text is answered with the button labelled button */
  public DialogAnswerer answer(String text, String button) {
    rules.add(new String[] {text, button});
    return this;
  }

  /** in the dialog titled title, the first item of its list is chosen and OK pressed */
  public DialogAnswerer pickFirst(String title) {
    pickFrom = title;
    return this;
  }

  public DialogAnswerer start() {
    // Polls every 100 ms. The scan runs on the event thread because Swing components may only be
    // touched there. An interrupt or any exception from a scan ends the thread.
    Thread t = new Thread(() -> {
      while (running) {
        try {
          Thread.sleep(100);
          SwingUtilities.invokeAndWait(this::scan);
        } catch (Exception e) {
          return;
        }
      }
    }, "dialog answerer");
    t.setDaemon(true);
    t.start();
    return this;
  }

  private void scan() {
    for (Window w : Window.getWindows()) {
      if (!(w instanceof JDialog) || !w.isShowing()) {
        continue;
      }
      if (((JDialog) w).getTitle().equals(pickFrom)) {
        JList<?> list = find(w, JList.class);
        // Acting only while nothing is selected keeps a dialog that is still closing from being
        // answered twice. If it has no OK button, the exception stops the answerer.
        if (list != null && list.getModel().getSize() > 0 && list.getSelectedIndex() == -1) {
          list.setSelectedIndex(0);
          button((Container) w, MSGCommStrings.btn_OK).doClick();
        }
        continue;
      }
      JOptionPane pane = find(w, JOptionPane.class);
      // "answered" keeps a pane that is still showing from being clicked again on the next scan.
      if (pane == null || pane.getClientProperty("answered") != null) {
        continue;
      }
      // JOptionPane resets its value when its dialog's "shown" event comes: answer on the next scan, after that event
      if (pane.getClientProperty("seen") == null) {
        pane.putClientProperty("seen", Boolean.TRUE);
        continue;
      }
      String message = String.valueOf(pane.getMessage());
      // The first rule whose text matches wins, even when its button is missing.
      for (String[] rule : rules) {
        if (message.contains(rule[0])) {
          AbstractButton b = button(pane, rule[1]);
          // Without the named button the pane stays unmarked and is tried again on the next scan.
          if (b != null) {
            pane.putClientProperty("answered", Boolean.TRUE);
            synchronized (messages) {
              messages.add(message);
            }
            b.doClick();
          }
          break;
        }
      }
    }
  }

  /**
   * Returns a copy, so callers can iterate while the scanner keeps adding.
   */
  public List<String> seen() {
    synchronized (messages) {
      return new ArrayList<String>(messages);
    }
  }

  /** the first component of the type in c, c included */
  public static <T> T find(Component c, Class<T> type) {
    // Depth-first; a component is checked before its children.
    if (type.isInstance(c)) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T t = find(child, type);
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  /** the button labelled label in c */
  public static AbstractButton button(Container c, String label) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton b = button((Container) child, label);
        if (b != null) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * The thread stops after its current sleep or scan; this does not wait for it.
   */
  public void close() {
    running = false;
  }
}
