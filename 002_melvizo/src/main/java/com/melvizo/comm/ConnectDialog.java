package com.melvizo.comm;

import java.awt.Dialog;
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
    boolean doShow = true;
    boolean canceled = false;

    public ConnectDialog(Frame parent) {
        super(parent, true);
        init();
    }

    public ConnectDialog(Dialog dialog) {
        super(dialog, true);
        init();
    }

    private void init() {
        setTitle(MSGCommStrings.ttl_Connecting);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(dim.width / 2 - 100, dim.height / 2 - 50);
        //Create an array of the text and components to be displayed.
        final Object[] options = {MSGCommStrings.btn_Cancel};
        //Create the JOptionPane.
        optionPane = new JOptionPane(MSGCommStrings.msg_Connecting_to_MSG, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        //Make this dialog display it.
        setContentPane(optionPane);
        //Handle window closing correctly.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                /*
                 * Instead of directly closing the window,
                 * we're going to change the JOptionPane's
                 * value property.
                 */
                optionPane.setValue(JOptionPane.CLOSED_OPTION);
            }
        });

        pack();
        canceled = false;
        //Register an event handler that reacts to option pane state changes.
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                String prop = e.getPropertyName();

                if (isVisible()
                        && (e.getSource() == optionPane)
                        && (prop.equals(JOptionPane.VALUE_PROPERTY) ||
                        prop.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
                    Object value = optionPane.getValue();
                    if (value.equals(JOptionPane.UNINITIALIZED_VALUE)) {
                        return;
                    }
                    //Reset the JOptionPane's value.
                    //If you don't do this, then if the user
                    //presses the same button next time, no
                    //property change event will be fired.
                    optionPane.setValue(
                            JOptionPane.UNINITIALIZED_VALUE);

                    if (value.equals(options[0])) {
                        canceled = true;
                        setVisible(false);
                    }
                }
            }
        });
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void showDial(boolean show) {
        doShow = show;
    }

    public void showDialog(boolean show) {
        if (doShow) {
            if (show) {
                canceled = false;
                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                setVisible(show);
            } else {
                dispose();
            }
        } else {
            setVisible(false);
        }
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
