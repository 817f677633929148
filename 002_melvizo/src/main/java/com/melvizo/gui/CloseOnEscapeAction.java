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

public class CloseOnEscapeAction extends AbstractAction {

    private Window window;

    public CloseOnEscapeAction(JFrame window) {
        init(window.getRootPane());
        this.window = window;
    }

    public CloseOnEscapeAction(JDialog window) {
        init(window.getRootPane());
        this.window = window;
    }

    private void init(JRootPane pane) {
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "closeonesc");
        pane.getActionMap().put("closeonesc", this);
    }

    public void actionPerformed(ActionEvent e) {
        window.setVisible(false);
    }
}
