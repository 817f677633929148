/*
 * Lets the user pick one of the four CommParams connection types from a column of radio buttons,
 * with local network selected at start. A ButtonGroup keeps exactly one button selected.
 * getConnectionType and setConnectionType convert between that selection and the type code. The
 * server and serial choices can be disabled, and whenever a disabled one would be selected the
 * selection falls back to local network.
 */
package com.melvizo.comm;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel to give connection options
 * 
 */
public class ConnectionTypePanel extends JPanel
{
    private JRadioButton lanRadio = new JRadioButton(MSGCommStrings.lbl_Local_network, true);
    private JRadioButton directRadio = new JRadioButton(MSGCommStrings.lbl_Direct_connection_IP);
    private JRadioButton serverRadio = new JRadioButton(MSGCommStrings.lbl_Internet_server);
    private JRadioButton serialRadio = new JRadioButton(MSGCommStrings.lbl_Serial);
    private ButtonGroup group = new ButtonGroup();

    public ConnectionTypePanel()
    {
        init();
    }

    private void init()
    {
        // Four rows in one column, one per radio button.
        GridLayout layout = new GridLayout(4, 1);
        setLayout(layout);

        group.add(lanRadio);
        group.add(directRadio);
        group.add(serverRadio);
        group.add(serialRadio);
        add(lanRadio);
        add(directRadio);
        add(serverRadio);
        add(serialRadio);
    }

    public void enableServer(boolean enable)
    {
        serverRadio.setEnabled(enable);
        // Disabling alone would leave a selected button selected, so the selection moves to local
        // network; enabling again does not restore it.
        if (!enable && serverRadio.isSelected())
            lanRadio.setSelected(true);

    }

    public void enableSerial(boolean enable)
    {
        serialRadio.setEnabled(enable);
        if (!enable && serialRadio.isSelected())
            lanRadio.setSelected(true);
    }

    /**
     * @return connection type
     */
    public int getConnectionType()
    {
        if (lanRadio.isSelected())
            return CommParams.LAN_CONN;
        if (directRadio.isSelected())
            return CommParams.DIRECT_CONN;
        if (serverRadio.isSelected())
            return CommParams.SERVER_CONN;
        // Anything not matched above is reported as serial, which the group leaves as the only
        // other choice.
        return CommParams.SERIAL_CONN;
    }

    public void setConnectionType(int type)
    {
        switch (type)
        {
            case CommParams.LAN_CONN:
                lanRadio.setSelected(true);
                break;
            case CommParams.DIRECT_CONN:
                directRadio.setSelected(true);
                break;
            case CommParams.SERVER_CONN:
                serverRadio.setSelected(true);
                break;
            case CommParams.SERIAL_CONN:
                serialRadio.setSelected(true);
                break;
            default:
                // An unknown code selects local network.
                lanRadio.setSelected(true);
        }
        // Checked after selecting, so a saved type whose option is now disabled, e.g. serial after
        // enableSerial(false), ends up as local network.
        if (!serialRadio.isEnabled() && serialRadio.isSelected())
        {
            lanRadio.setSelected(true);
        }
        else if (!serverRadio.isEnabled() && serverRadio.isSelected())
        {
            lanRadio.setSelected(true);
        }

    }

}
