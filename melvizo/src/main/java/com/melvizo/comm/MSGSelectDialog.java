/*
 * Shows a Swing dialog that lists devices in a table and lets the user pick one, handing back its
 * address, row text and MSG object. The class wraps a JDialog rather than extending it: callers
 * give it a Communicator and CommParams, then call setVisible(true), which starts discovery
 * through the DiscoverMSG bound to the table. The toolbar either runs a lookup that depends on the
 * current connection type or opens a panel to switch that type. OK writes the chosen row into
 * address, msgData, selectedMSG and the caller's own CommParams object, while Cancel, Escape and
 * closing the window reset those fields to null. Callers read the outcome afterwards through
 * getIP, getMsg, getSelectedMsg and getCommParams.
 */
package com.melvizo.comm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MSGSelectDialog implements ActionListener {
    /**
     * Values for mode; refreshDirect calls comm.getInfo for MODE_LMSG and comm.getInfoUpdate for
     * any other value.
     */
    public static final int MODE_LMSG = 0;
    public static final int MODE_UPDATE = 1;

    private int mode = MODE_LMSG;
    private JTable msgTable = new JTable();
    private JScrollPane tableScroll = new JScrollPane(msgTable);
    private JToolBar toolBar = new JToolBar();
    private JButton refreshButton =
        new JButton(
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/melvizo/images/Refresh24.gif")));
    private JButton linkButton =
        new JButton(
            new ImageIcon(
                getClass().getClassLoader().getResource(
                    "com/melvizo/images/WebComponent24.gif")));
    private JButton okButton = new JButton(MSGCommStrings.btn_OK);
    private JButton cancelButton = new JButton(MSGCommStrings.btn_Cancel);
    /**
     * Field initializers run before the constructor body, so DiscoverMSG is bound to msgTable
     * before initDialog sizes columns 0 to 5. The table must already have at least six columns at
     * that point.
     */
    private DiscoverMSG discover = new DiscoverMSG(msgTable);

    /**
     * This is the selected device IP. If none was selected or the dialog was
     * closed, the value of this variable will be null.
     */
    private String address;
    /**
     * Six entries written only by okAction. It stays null until OK succeeds, and a later cancel
     * does not clear it.
     */
    private String[] msgData;
    // 0 = local network, 1 = direct IP, 2 = internet server, 3 = serial
    private int connectionType = CommParams.LAN_CONN;
    /**
     * Refers to the caller's object rather than a copy, so okAction changes the caller's IP and
     * connection type directly.
     */
    private CommParams commParams;

    private Communicator comm;

    private MSG selectedMSG;
    private JDialog dlgSelector;

    private JLabel jlblMode;

    /**
     * Creates a new IP selector dialog with the optional <code>title</code>
     * and specifies whether or not the dialog is modal.
     *
     * @param frame the <code>Frame</code> from which the dialog is displayed
     * @param title the <code>String</code> to display in the dialog's
     *        title bar
     * @param modal <code>true</code> for a modal dialog,
     *        <code>false</code> for one that allows other windows to be active
     *        at the same time
     */
    public MSGSelectDialog(Frame frame, String title, boolean modal) {
        dlgSelector = new JDialog(frame, title, modal);
        initDialog();
    }

    /**
     * Creates a new IP selector dialog with the optional <code>title</code>
     * and specifies whether or not the dialog is modal.
     *
     * @param frame the <code>Dialog</code> from which the dialog is displayed
     * @param title the <code>String</code> to display in the dialog's
     *        title bar
     * @param modal <code>true</code> for a modal dialog,
     *        <code>false</code> for one that allows other windows to be active
     *        at the same time
     */
    public MSGSelectDialog(Dialog frame, String title, boolean modal) {
        dlgSelector = new JDialog(frame, title, modal);
        initDialog();
    }

    /**
     * Action used to override the default close behavior.
     */
    private class CloseAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            cancelAction();
        }
    }
    
    /**
     * Cancel, Escape and the OK path all end in setVisible(false), which also calls
     * discover.close.
     */
    private void cancelAction(){
    	address = null;
        selectedMSG = null;
        commParams = null;
        setVisible(false);
    }

    /**
     * The Communicator gets the new parameters only when asked to and when one has been set. The
     * dialog's own state is updated in both cases.
     */
    public void setCommParams(CommParams params, boolean updateCommunicator) {
        if (updateCommunicator && comm != null) {
            comm.setCommParams(params);
        }
        setCommParams(params);
    }

    /**
     * Sets the communication parameters and updates the dialog acording to
     * then.
     */
    public void setCommParams(CommParams params) {
        // params must not be null, because its fields are read straight away. For a direct
        // connection, the device is probed at once so the table shows the given IP.
        this.commParams = params;
        connectionType = commParams.connectionType;
        address = commParams.IP;
        discover.connectionType = commParams.connectionType;
        if (connectionType == CommParams.DIRECT_CONN) {
            updateDeviceInfo(commParams.IP);
        }
        updateModeLabel();
    }

    /**
     * Any value other than the four known types leaves the label text unchanged.
     */
    private void updateModeLabel() {
        switch (connectionType) {
        case CommParams.LAN_CONN:
            jlblMode.setText(MSGCommStrings.lbl_Local_network);
            break;
        case CommParams.DIRECT_CONN:
            jlblMode.setText(MSGCommStrings.lbl_Direct_connection_IP);
            break;
        case CommParams.SERVER_CONN:
            jlblMode.setText(MSGCommStrings.lbl_Internet_server);
            break;
        case CommParams.SERIAL_CONN:
            jlblMode.setText(MSGCommStrings.lbl_Serial);
            break;
        }
    }

    private void updateDeviceInfo(String ip) {
        // Probes the device with a TCP connect to fixed port 3534, waiting at most 200 ms. A
        // timeout or other I/O error is only logged, and the outcome then depends on
        // s.isConnected().
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(Communicator.getAddress(ip),
                    3534), 200);
        } catch (SocketTimeoutException ste) {
            Logger.getLogger(getClass().getName()).log(Level.FINER,
                    "Exception", ste);
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.FINE,
                    "Exception", ex);
        }
        // If the port answered, the probe socket is closed and the row is filled from
        // comm.getInfo(), which requires comm to be set. Otherwise only the IP is added, through
        // setMSG(ip).
        if (s.isConnected()) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.FINE,
                        "Exception", e);
            }
            discover.setMSG(ip, comm.getInfo());
        } else {
            discover.setMSG(ip);
        }
    }

    public CommParams getCommParams() {
        return commParams;
    }

    public void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * This must be called before setVisible(true), which dereferences comm without checking.
     */
    public void setCommunicator(Communicator dc) {
        this.comm = dc;
        comm.setParentComponent(dlgSelector);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();

        // Sources are compared with equals against each known component. A double-click on the
        // table reaches okAction by posting an event whose source is okButton.
        if (src.equals(okButton)) {
            okAction();

        } else if (src.equals(cancelButton)) {
        	cancelAction();
        } else if (src.equals(refreshButton)) {
            refresh();

        } else if (src.equals(linkButton)) {
            link();

        } else if (src.equals(dlgSelector)) {
            address = null;
            selectedMSG = null;
            commParams = null;
            setVisible(false);

        } else {
            // Unknown sources are only printed, and no state changes.
            System.out.println("Src: " + src);
        }

    }

    /**
     * Needs commParams to be set, because it reads serialEnabled. If the user cancels the panel,
     * nothing changes.
     */
    private void link() {
        ConnectionTypePanel connTypePanel = new ConnectionTypePanel();
        connTypePanel.enableSerial(commParams.serialEnabled);
        connTypePanel.setConnectionType(connectionType);
        int res =
            JOptionPane
                .showConfirmDialog(
                    dlgSelector,
                    connTypePanel,
                    MSGCommStrings.ttl_Connection_type,
                    JOptionPane.OK_CANCEL_OPTION);
        if (res == JOptionPane.OK_OPTION) {
            int old = connectionType;
            connectionType = connTypePanel.getConnectionType();
            // The ServerComm connection is closed only when leaving the server type. Choosing
            // server again keeps it open.
            if (old == CommParams.SERVER_CONN
                    && old != connectionType) {
                ServerComm.getInstance().closeConnenction();
            }
            // The old rows are cleared before refresh, so stale rows from the previous connection
            // type can't be selected.
            discover.clear();
            updateModeLabel();
            discover.connectionType = connectionType;
            refresh();
        }
    }

    private void okAction() {
        int row = msgTable.getSelectedRow();

        // Rows are numbered from zero, and getSelectedRow returns -1 when nothing is selected.
        if (row == -1) {
            JOptionPane.showMessageDialog(
                dlgSelector,
                MSGCommStrings.msg_You_must_select_device,
                MSGCommStrings.ttl_Error,
                JOptionPane.ERROR_MESSAGE);
        } else {
            // Column 1 is not copied. For a selected row, msgData[0] is column 0 and msgData[1] to
            // msgData[4] come from columns 2 to 5. msgData[5] is filled only when commParams is
            // set and the version lookup succeeds, and otherwise stays null.
            msgData = new String[6];
            msgData[0] = (String) msgTable.getValueAt(row, 0);
            for (int i = 1; i < 5; i++) {
                msgData[i] = (String) msgTable.getValueAt(row, i + 1);
            }
            selectedMSG = discover.getMSG(row);
            address = (String) msgTable.getValueAt(row, 0);
            if (commParams != null) {
                commParams.IP = address;
                // A failure from getMSG or the version read is printed and swallowed. In that case
                // the IP is still stored while linuxMSGVersion keeps its old value.
                try {
                    commParams.linuxMSGVersion =
                        discover.getMSG(row).linuxMSGVersion;
                    msgData[5] = commParams.linuxMSGVersion;
                } catch (Exception ex) {
                    System.out.println(
                        getClass()
                            + ", actionPerformed(), ex: "
                            + ex.getMessage());
                }
                commParams.connectionType = connectionType;
            }
            setVisible(false);

        }
    }

    /**
     * Checks available devices for the current connection type.
     */
    private void refresh() {
        // LAN and any unknown type fall through to a general discovery run.
        switch (connectionType) {
        case CommParams.DIRECT_CONN:
            refreshDirect();
            break;
        case CommParams.SERVER_CONN:
            refreshServer();
            break;
        case CommParams.SERIAL_CONN:
            refreshSerial();
            break;
        default:
            discover.discover();
            break;
        }
    }

    /**
     * If getRemoteDevices returns an empty list, the table is left as it was. Otherwise, full MSG
     * objects from ServerComm are used when there are any, and the bare device names when there
     * are not.
     */
    private void refreshServer() {
        List<String> devices = comm.getRemoteDevices();
        if (!devices.isEmpty()) {
            List<MSG> remoteMSGs = ServerComm.getInstance().getRemoteMSGs();
            if (remoteMSGs.isEmpty()) {
                discover.setMSGs(devices);
            } else {
                discover.setMSGsList(remoteMSGs);
            }
        }

    }

    /**
     * Switches the Communicator to serial just long enough to read one device's info, shown under
     * a fixed placeholder address. It then restores the previous type on both commParams and comm.
     */
    private void refreshSerial() {
        int oldct = commParams.connectionType;
        comm.setConnectionType(CommParams.SERIAL_CONN);
        discover.setMSG("0.0.0.0", comm.getInfo());
        commParams.connectionType = oldct;
        comm.setConnectionType(oldct);
    }

    private void refreshDirect() {
        // Overwrites address with the typed value, pre-filled with the current one. Cancelling the
        // prompt returns null, so nothing is queried and address stays null.
        address =
            JOptionPane.showInputDialog(
                dlgSelector,
                MSGCommStrings.msg_Enter_IP_address,
                address);
        if (address != null) {
            String info;
            // For the length of the query, the typed IP and the dialog's connection type are put
            // into commParams. The caller's values are restored on both the null-info return and
            // the normal path.
            int oldct = commParams.connectionType;
            commParams.connectionType = connectionType;
            String oldIP = commParams.IP;
            commParams.IP = address;
            if (mode == MODE_LMSG) {
                info = comm.getInfo();
            } else {
                info = comm.getInfoUpdate();
            }
            // A null reply adds no row.
            if (info == null) {
                commParams.IP = oldIP;
                commParams.connectionType = oldct;
                return;
            }
            discover.setMSG(address, info);
            commParams.IP = oldIP;
            commParams.connectionType = oldct;
            // The first row is selected, which enables OK through the selection listener.
            if (msgTable.getRowCount() > 0) {
                msgTable.getSelectionModel().setSelectionInterval(0, 0);
            }
        }
    }

    public void setFilter(int filter) {
        discover.setFilter(filter);
    }

    /**
     * Returns the selected device IP. If no device was selected, the return
     * value is null.
     *
     * @return the selected device IP, or null
     */
    public String getIP() {
        return address;
    }

    public String[] getMsg() {
        return msgData;
    }

    public MSG getSelectedMsg() {
        return selectedMSG;
    }

    private void initDialog() {

        toolBar.setFloatable(false);

        refreshButton.setToolTipText(MSGCommStrings.ttp_Refresh);
        refreshButton.setActionCommand("Refresh");
        refreshButton.addActionListener(this);

        linkButton.addActionListener(this);
        linkButton.setToolTipText(MSGCommStrings.ttp_Link_Setup);
        linkButton.setActionCommand("Link");

        okButton.addActionListener(this);
        // OK starts disabled and is enabled only while a row is selected, via the listener
        // registered below.
        okButton.setEnabled(false);

        cancelButton.addActionListener(this);

        msgTable.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
        msgTable.getTableHeader().setReorderingAllowed(false);
        msgTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // These calls throw if the model has fewer than six columns.
        msgTable.getColumnModel().getColumn(0).setPreferredWidth(115);
        msgTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        msgTable.getColumnModel().getColumn(2).setPreferredWidth(80);
        msgTable.getColumnModel().getColumn(3).setPreferredWidth(80);
        msgTable.getColumnModel().getColumn(4).setPreferredWidth(110);
        msgTable.getColumnModel().getColumn(5).setPreferredWidth(200);

        msgTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // On a double-click with a row selected, the event is routed through
                // actionPerformed with okButton as its source, so it follows exactly the same
                // okAction path as the button.
                if (e.getClickCount() == 2) {
                    int row = msgTable.getSelectedRow();
                    if (row != -1) {
                        actionPerformed(
                            new ActionEvent(
                                okButton,
                                ActionEvent.ACTION_FIRST,
                                okButton.getActionCommand()));
                    }
                }
            }
        });

        msgTable.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent me) {
                // Works out the hovered row from a fixed row height. For example, with a height of
                // 16 and y = 40, 40 / 16 gives row 2. The tooltip is that row's column 5 text, and
                // null below the last row.
                int row = me.getY() / msgTable.getRowHeight();
                if (row < msgTable.getRowCount()) {
                    msgTable.setToolTipText(
                        (String) msgTable.getValueAt(row, 5));
                } else {
                    msgTable.setToolTipText(null);
                }

            }
        });

        msgTable.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (msgTable.getSelectedRow() != -1) {
                        okButton.setEnabled(true);
                    } else {
                        okButton.setEnabled(false);
                    }
                }
            });

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        jlblMode = new JLabel();
        centerPanel.add(jlblMode, BorderLayout.NORTH);
        centerPanel.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
        dlgSelector.getContentPane().add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(tableScroll, BorderLayout.CENTER);
        dlgSelector.getContentPane().add(toolBar, BorderLayout.NORTH);
        toolBar.add(refreshButton);
        toolBar.add(linkButton);
        JPanel jpnlButtons = new JPanel(new GridLayout(1, 2, 5, 5));
        JPanel jpnlHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        jpnlHolder.setBorder(BorderFactory.createEmptyBorder(0, 11, 6, 6));
        jpnlHolder.add(jpnlButtons);
        dlgSelector.getContentPane().add(jpnlHolder, BorderLayout.SOUTH);
        jpnlButtons.add(okButton, null);
        jpnlButtons.add(cancelButton, null);

        // Tell the Escape key to close by overriding the default behavior
        dlgSelector.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            "close");
        dlgSelector.getRootPane().getActionMap().put("close", new CloseAction());

        dlgSelector.setSize(550, 300);
        dlgSelector.addWindowListener(new WindowAdapter() {
            // Clears the same results as cancelAction and stops discovery. The JDialog's default
            // close operation hides the window, so setVisible is not called here.
            public void windowClosing(WindowEvent we) {
                address = null;
                selectedMSG = null;
                commParams = null;
                discover.close();
            }
        });
    }

    /**
     * Shows the dialog and starts the device discovery, or hides it and
     * stops the discovery.
     */
    public void setVisible(boolean visible) {
        // Showing the dialog always starts a general discovery, whatever the connection type. It
        // also hands the dialog to comm again as parent component, so comm must already be set.
        if (visible) {
            comm.setParentComponent(dlgSelector);
            discover.discover();
        } else {
            // Discovery is stopped before the dialog hides. For a modal dialog, setVisible(true)
            // blocks until it is hidden, so callers read the results after that call returns.
            discover.close();
        }
        dlgSelector.setVisible(visible);
    }

    /**
     * Passes straight to the wrapped JDialog, so placement follows Swing's rules for that
     * component.
     */
    public void setLocationRelativeTo(Component c) {
        dlgSelector.setLocationRelativeTo(c);
    }

    

}
