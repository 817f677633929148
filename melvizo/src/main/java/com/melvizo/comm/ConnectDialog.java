/*
 * Shows a modal "connecting" dialog whose content is a JOptionPane with a single cancel button.
 * Pressing that button or closing the window sets the pane's value. A property listener turns that
 * value into canceled = true and hides the dialog, and callers read the flag through isCanceled.
 * showDialog(true) clears the flag and the pane value before showing, and showDial(false) stops
 * the dialog from appearing at all.
 */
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

/**
 * Class to show a connection dialog with a cancel button.
 * 
 */
public class ConnectDialog extends JDialog
{
    private JOptionPane optionPane;
    /**
     * When false, showDialog only hides the dialog and never shows or disposes it.
     */
    boolean doShow = true;
    /**
     * Set to true by the pane listener on cancel or close, and cleared again on each
     * showDialog(true).
     */
    boolean canceled = false;

    public ConnectDialog(Frame aFrame)
    {
        super(aFrame, true);
        init();
    }

    public ConnectDialog(Dialog d)
    {
        super(d, true);
        init();
    }

    /**
     * Setup the initial dialog
     */
    private void init()
    {
        setTitle(MSGCommStrings.ttl_Connecting);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Puts the top-left corner 100 px left of and 50 px above screen centre, so a 1920x1080
        // screen gives (860, 490).
        setLocation(d.width / 2 - 100, d.height / 2 - 50);
        Object[] options =
        { MSGCommStrings.btn_Cancel };
        optionPane = new JOptionPane(MSGCommStrings.msg_Connecting_to_MSG, JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION, null, options);

        setDefaultCloseOperation(javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
        setContentPane(optionPane);
        // The window's own close does nothing, so this routes a close into the same listener path
        // by setting CLOSED_OPTION, which counts as a cancel.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                optionPane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
            }
        });
        pack();
        canceled = false;

        optionPane.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();

                // Acts only while the dialog is shown, and only on value or input-value changes
                // from this pane.
                if (isVisible() && e.getSource().equals(optionPane) && (prop.equals(JOptionPane.VALUE_PROPERTY) || prop.equals(JOptionPane.INPUT_VALUE_PROPERTY)))
                {
                    Object value = optionPane.getValue();

                    // Skips the event fired when the value is reset, either just below or in
                    // showDialog.
                    if (value.equals(JOptionPane.UNINITIALIZED_VALUE))
                    {
                        // ignore reset
                        return;
                    }

                    // Reset the JOptionPane's value.
                    // If you don't do this, then if the user
                    // presses the same button next time, no
                    // property change event will be fired.
                    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

                    if (value.equals(options[0]) || value.equals(Integer.valueOf(JOptionPane.CLOSED_OPTION)))
                    {
                        canceled = true;
                        setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * @return true if canceled
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * By default we set the dialog to show. but by setting this false it will not show.
     * 
     * @param show
     */
    public void showDial(boolean show)
    {
        this.doShow = show;
    }

    public void showDialog(boolean vis)
    {
        if (doShow)
        {
            if (vis)
            {
                canceled = false;
                // Without this reset, a cancel press matching the previous value would fire no
                // change event.
                optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
                // The dialog is modal, so this call blocks until the listener hides it.
                setVisible(vis);
            }
            else
            {
                dispose();
            }
        }
        else
        {
            setVisible(false);
        }
    }

    public void setCanceled(boolean isCanceled)
    {
        canceled = isCanceled;
    }
}
