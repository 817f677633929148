package com.melvizo.comm;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ConnectionTypePanel extends JPanel {
    private JRadioButton lanRadio = new JRadioButton(MSGCommStrings.lbl_Local_network, true);
    private JRadioButton directRadio = new JRadioButton(MSGCommStrings.lbl_Direct_connection_IP);
    private JRadioButton serverRadio = new JRadioButton(MSGCommStrings.lbl_Internet_server);
    private JRadioButton serialRadio = new JRadioButton(MSGCommStrings.lbl_Serial);
    private ButtonGroup group = new ButtonGroup();

    public ConnectionTypePanel() {
        super();
        init();
    }

    private void init() {
        setLayout(new GridLayout(4, 1));
        group.add(lanRadio);
        group.add(directRadio);
        group.add(serverRadio);
        group.add(serialRadio);
        add(lanRadio);
        add(directRadio);
        add(serverRadio);
        add(serialRadio);
    }

    public void enableServer(boolean en) {
        serverRadio.setEnabled(en);
        if (!en && serverRadio.isSelected())
            lanRadio.setSelected(true);
    }

    public void enableSerial(boolean en) {
        serialRadio.setEnabled(en);
        if (!en && serialRadio.isSelected())
            lanRadio.setSelected(true);
    }

    public int getConnectionType() {
        int type;
        if (lanRadio.isSelected())
            type = CommParams.LAN_CONN;
        else if (directRadio.isSelected())
            type = CommParams.DIRECT_CONN;
        else if (serverRadio.isSelected())
            type = CommParams.SERVER_CONN;
        else
            type = CommParams.SERIAL_CONN;
        return type;
    }

    public void setConnectionType(int i) {
        switch (i) {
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
                lanRadio.setSelected(true);
                break;
        }
        if (!serialRadio.isEnabled() && serialRadio.isSelected())
            lanRadio.setSelected(true);
        else if (!serverRadio.isEnabled() && serverRadio.isSelected())
            lanRadio.setSelected(true);
    }
}
