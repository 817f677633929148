/*
 * Reports errors to the user in a modal error dialog titled "Error" over the given parent.
 */
package com.melvizo.comm;

import java.awt.Component;

import javax.swing.JOptionPane;

public class DialogMessageHandler implements MessageHandler
{

    public void handleError(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
