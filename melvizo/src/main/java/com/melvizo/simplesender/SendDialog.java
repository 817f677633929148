/*
 * A Swing dialog for picking a discovered device, viewing its programs, and sending or receiving
 * one program or a whole project through a SenderCommunicator. DiscoverMSG fills the device table.
 * Each change of row selection runs listPrograms, which points the communicator at that device,
 * infers remoteType from the device's project string and refills the program list. The Send
 * button's text is also its action command, so setReceive decides whether a click runs sendProgram
 * or receiveProject. setCommParams decides how setVisible(true) finds devices, and
 * setVisible(false) closes discovery.
 */
package com.melvizo.simplesender;

import com.melvizo.comm.CommParams;
import com.melvizo.comm.Communicator;
import com.melvizo.comm.ConnectionTypePanel;
import com.melvizo.comm.DiscoverMSG;
import com.melvizo.comm.MSG;
import com.melvizo.comm.MSGCommStrings;
import com.melvizo.comm.SenderCommunicator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog is the ActionListener for its own buttons and dispatches on each button's action
 * command, which Swing takes from the button text by default.
 */
public class SendDialog extends JDialog implements ActionListener {
    private JPanel jpnlHolder = new JPanel(new BorderLayout());
    private JToolBar jtbToolBar = new JToolBar();
    private JButton jbtnRefresh = new JButton();
    /**
     * Its text "Link Setup" matches none of the command strings, so actionPerformed recognises
     * this button by its source.
     */
    private JButton jbtnConnection = new JButton("Link Setup", new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/WebComponent24.gif")));
    private JPanel jpnlCenter = new JPanel(new GridBagLayout());
    private JScrollPane jspTable = new JScrollPane();
    private JTable jtblMsg = new JTable();
    private JScrollPane jspList = new JScrollPane();
    private DefaultListModel progsModel = new DefaultListModel();
    private JList jlstPrograms = new JList(progsModel);
    private JButton jbtnSend = new JButton();
    private JButton jbtnClose = new JButton();
    /**
     * Discovery is given the device table, and getMSG later looks up devices by the table's
     * selected row.
     */
    private DiscoverMSG discover = new DiscoverMSG(jtblMsg);
    private SenderCommunicator comm = new SenderCommunicator();
    private CommParams commParams = new CommParams();
    /**
     * When true, a whole project is transferred: the program list is not laid out, and selecting a
     * device alone enables Send.
     */
    private boolean isProject;
    private String remotePrjName;
    private String localPrjName;
    private JLabel jlblRemotePrj = new JLabel("Remote project name:");
    private int projectType;
    /**
     * Stays -1 until a selected device's project string matches a known type; sendProgram compares
     * it with projectType.
     */
    private int remoteType = -1;

    /**
     * Constructor
     * @param frame Frame
     * @param title String
     * @param modal boolean
     * @param isProject boolean
     */
    public SendDialog(Frame frame, String title, boolean modal, boolean isProject) {
        super(frame, title, modal);
        // Must be set before jbInit, which reads it to decide whether the program list is added to
        // the layout.
        this.isProject = isProject;

        try {
            jbInit();
            pack();
        }
        catch (Exception ex) {
            // A failure during layout is only printed, so the dialog can still be created partly
            // built.
            ex.printStackTrace();
        }

        comm.setParentComponent(this);
    }

    public boolean isReceived() {
        return comm.isReceived();
    }

    /**
     * Set working directory
     * @param dir String
     */
    public void setWorkDir(String dir) {
        comm.setBasePath(dir);
    }

    /**
     * Renaming the button changes its action command, which sends later clicks to receiveProject
     * ("Receive") or sendProgram ("Send").
     */
    public void setReceive(boolean isReceive, String path, String programName) {
        comm.setProgramName(path, programName);
        if (isReceive)
            jbtnSend.setText("Receive");
        else
            jbtnSend.setText("Send");
    }

    /**
     * Respond on action events
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("Close")) {
            // Close dialog
            setVisible(false);
        } else if (cmd.equals("Refresh")) {
            // Refresh dialog
            discover.discover();
        } else if (cmd.equals("Send")) {
            sendProgram();
        } else if (cmd.equals("Receive")) {
            receiveProject();
        }
        else if (e.getSource() == jbtnConnection) {
            connType();
        }
    }

    /**
     * Let user choose a connection type for communication
     */
    private void connType() {
        // Setup connection type
        ConnectionTypePanel connTypePanel = new ConnectionTypePanel();
        connTypePanel.enableSerial(commParams.serialEnabled);
        connTypePanel.setConnectionType(commParams.connectionType);
        int res = JOptionPane.showConfirmDialog(this, connTypePanel,
                                                MSGCommStrings.ttl_Connection_type,
                                                JOptionPane.OK_CANCEL_OPTION);
        // Cancel or closing the prompt leaves the connection type unchanged and skips the refresh.
        if (res == JOptionPane.OK_OPTION) {
            // OK, user has pressed OK
            commParams.connectionType = connTypePanel.getConnectionType();
            comm.setConnectionType(commParams.connectionType);
            discover.setConnectionType(commParams.connectionType);
            refresh();
        }
    }

    /**
     * Refresh list
     */
    private void refresh() {
        // The old device's programs are cleared first, so a cancelled IP prompt leaves the list
        // empty.
        progsModel.removeAllElements();

        // A direct connection has no discovery: the user types an IP, prefilled with the
        // communicator's current address, and a null result (cancel) changes nothing else.
        if (commParams.connectionType == CommParams.DIRECT_CONN) {
            // IP
            String ip = JOptionPane.showInputDialog(this, "Enter IP Address", comm.getAddress());
            if (ip != null) {
                // Set IP address and read robot status
                commParams.IP = ip;
                comm.setAddress(ip);
                // getInfo is queried after setAddress, so it reads the address just entered.
                discover.setMSG(ip, comm.getInfo());

                if (jtblMsg.getRowCount() > 0) {
                    // At least one row is available, select it
                    jtblMsg.getSelectionModel().setSelectionInterval(0, 0);

                    // In single-program mode Send stays disabled until a program is chosen in the
                    // list.
                    if (isProject) {
                        jbtnSend.setEnabled(true);
                    }
                }
            }
            // Returning here skips the discover() call at the end.
            return;
        }
        else if (commParams.connectionType == CommParams.SERVER_CONN) {
            comm.getRemoteDevices();
        }
        else if (commParams.connectionType == CommParams.SERIAL_CONN) {
            discover.setMSG("0.0.0.0");
        }

        discover.discover();
    }

    /**
     * Send a program
     */
    private void sendProgram() {
        // Single-program sends are refused only when both names are known, the remote name is
        // neither empty nor "default", and the names differ. For example, local "A" with remote
        // "B" is refused, while remote "default" is allowed.
        if (!isProject && localPrjName != null && remotePrjName != null &&
            !remotePrjName.equals("") && !remotePrjName.equals("default") &&
            !localPrjName.equals(remotePrjName)) {
            JOptionPane.showMessageDialog(this, "Remote project name not the same as project name.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (!isProject) {
            // The list's selection listener keeps Send disabled while no program is selected.
            comm.downloadProgram(jlstPrograms.getSelectedIndex());
        }
        else {
            String local, remote;
            String[] options = {"Yes", "No"};
            int res = JOptionPane.YES_OPTION;
            // A mismatch needs confirmation, and "No" is the default button. Any type other than
            // SPCM or MSK is shown as "MSG", including LMSG and an unset -1.
            if (projectType != remoteType) {
                switch (projectType) {
                case SenderCommunicator.SPCM:
                    local = "SPC-M";
                    break;
                case SenderCommunicator.MSK:
                    local = "MSK";
                    break;
                default:
                    local = "MSG";
                }
                switch (remoteType) {
                case SenderCommunicator.SPCM:
                    remote = "SPC-M";
                    break;
                case SenderCommunicator.MSK:
                    remote = "MSK";
                    break;
                default:
                    remote = "MSG";
                }
                // showOptionDialog returns the index of the chosen option. "Yes" sits at index 0,
                // which equals YES_OPTION, and closing the prompt returns -1, which counts as a
                // refusal.
                res = JOptionPane.showOptionDialog(this,
                        "Are you sure you want to send " + local + " project to " + remote + " ?",
                        "Send", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            }

            // This second warning appears only if the first was accepted or not needed, and only
            // when user files exist.
            if (res == JOptionPane.YES_OPTION && comm.hasUserFiles()) {
                res = JOptionPane.showOptionDialog(this,
                        "Files in USR folder will be deleted. Continue?",
                        "Send", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[1]);
            }

            if (res == JOptionPane.YES_OPTION) {
                // The communicator takes the remote device's type rather than the local
                // projectType. -1 is passed in place of a list index for project transfers.
                comm.setProjectType(remoteType);
                comm.downloadProgram(-1);
                if (comm.isError())
                    JOptionPane.showMessageDialog(this, comm.getError(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Receive a project
     */
    private void receiveProject() {
        // Receive project
        comm.setProjectType(remoteType);
        // The remote type chosen by the last selection is used, and the dialog is hidden whatever
        // the transfer's outcome.
        comm.upload(-1);
        this.setVisible(false);
    }

    /**
     * The file list goes to the communicator. The name is kept for the name check in sendProgram.
     */
    public void setFileList(List<File> list, String localPrjName) {
        comm.setFileList(list);
        this.localPrjName = localPrjName;
    }
    public void setLocalPrjName(String name) {
        localPrjName = name;
    }
    public void setLocalProgNum(int num) {
        comm.setLocalProgNum(num);
    }
    public void setProjectType(int type) {
        comm.setProjectType(type);
        // Types outside these three cases leave the discovery filter unchanged but are still
        // recorded in projectType.
        switch (type) {
        case SenderCommunicator.LMSG:
            discover.setFilter(DiscoverMSG.LMSG);
            break;
        case SenderCommunicator.SPCM:
            discover.setFilter(DiscoverMSG.JDOORS);
            break;
        case SenderCommunicator.MSK:
            discover.setFilter(DiscoverMSG.MSK);
            break;
        }
        projectType = type;
    }

    private void jbInit() throws Exception {
        jbtnRefresh.setText("Refresh");
        jbtnRefresh.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtnRefresh.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtnRefresh.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/Refresh24.gif")));
        jbtnRefresh.addActionListener(this);

        jbtnConnection.setVerticalTextPosition(SwingConstants.BOTTOM);
        jbtnConnection.setHorizontalTextPosition(SwingConstants.CENTER);
        jbtnConnection.addActionListener(this);

        jtbToolBar.setFloatable(false);

        jbtnSend.setText("Send");
        jbtnSend.addActionListener(this);
        // Send starts disabled and is enabled only by a selection listener or by a successful
        // direct-IP refresh.
        jbtnSend.setEnabled(false);
        jbtnClose.setText("Close");
        jbtnClose.addActionListener(this);
        jspTable.setPreferredSize(new Dimension(553, 203));
        getContentPane().add(jpnlHolder);
        jpnlHolder.add(jtbToolBar, BorderLayout.NORTH);
        jtbToolBar.add(jbtnRefresh);
        jtbToolBar.add(jbtnConnection);
        jpnlHolder.add(jpnlCenter, BorderLayout.CENTER);
        jpnlCenter.add(jspTable, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.5
                                                       , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        jpnlCenter.add(jlblRemotePrj, new GridBagConstraints(0, 1, 2, 1, 0, 0
                                                       , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        jspTable.getViewport().add(jtblMsg, null);
        // The program list is laid out only in single-program mode, though it is placed in its
        // scroll pane either way.
        if (!isProject)
            jpnlCenter.add(jspList, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.5
                                                           , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jspList.getViewport().add(jlstPrograms, null);
        jpnlCenter.add(jbtnSend, new GridBagConstraints(0, 3, 1, 1, 0.5, 0.0
                                                        , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        jpnlCenter.add(jbtnClose, new GridBagConstraints(1, 3, 1, 1, 0.5, 0.0
                                                         , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        jtblMsg.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jtblMsg.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // Every selection change lists programs again. A deselection just clears the list,
                // and in project mode Send is never disabled here once enabled.
                listPrograms();
                if (isProject && jtblMsg.getSelectedRow() != -1)
                    jbtnSend.setEnabled(true);
            }
        });

        jlstPrograms.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jlstPrograms.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // Send follows the program selection, and an empty model also disables it.
                if (jlstPrograms.getSelectedIndex() == -1 || progsModel.size() == 0) {
                    jbtnSend.setEnabled(false);
                }
                else
                    jbtnSend.setEnabled(true);
            }
        });
    }

    /**
     * List programs
     */
    private void listPrograms() {
        // The list is cleared before any check, so each early return below leaves it empty.
        progsModel.removeAllElements();
        jlstPrograms.repaint();

        if (jtblMsg.getSelectedRow() == -1) {
            // Nothing selected
            return;
        }

        MSG msg = discover.getMSG(jtblMsg.getSelectedRow());
        if (msg == null) {
            // MSG robot not found
            return;
        }

        // For a serial connection the communicator's address is not changed.
        if (commParams.connectionType == CommParams.LAN_CONN ||
            commParams.connectionType == CommParams.DIRECT_CONN ||
            commParams.connectionType == CommParams.SERVER_CONN) {
            comm.setAddress(msg.IP);
        }

        // The checks run in order, so a string containing both "SPC-M" and "MSG" yields SPCM. If
        // nothing matches, the previous remoteType is kept.
        if (msg.projects.indexOf("SPC-M") != -1)
            remoteType = SenderCommunicator.SPCM;
        else if (msg.projects.indexOf("MSG") != -1)
            remoteType = SenderCommunicator.LMSG;
        else if (msg.projects.indexOf("MSK") != -1)
            remoteType = SenderCommunicator.MSK;

        // A wait cursor covers the blocking queries to the device, and the default cursor is
        // restored at the end.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        String[] programs = comm.listPrograms(false);
        int progCount = 0;
        if (programs != null) {
            progCount = programs.length;
            // The count from the array is replaced by the communicator's reported list size, so
            // the loop below is bounded by that size rather than by the array length.
            progCount = comm.getRemoteMPListSize(false);
            remotePrjName = comm.getRemoteProjectName(true);
            if (remotePrjName != null)
                jlblRemotePrj.setText("Remote project name: " + remotePrjName);
            else
                jlblRemotePrj.setText("Remote project name: ");

        }
        if (programs != null) {
            for (int i = 0; i < progCount; i++)
                progsModel.addElement(programs[i]);

            int index = comm.getRunningIndex();
            if (index >= 0 && index < programs.length) {
                // Preselecting the running program fires the list listener, which enables Send.
                jlstPrograms.setSelectedIndex(index);
                jlstPrograms.ensureIndexIsVisible(index);
            }

            repaint();
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * The given parameters object replaces the current one and is also shared with the
     * communicator and discovery. A direct connection seeds the table with the stored IP.
     */
    public void setCommParams(CommParams params) {
        commParams = params;
        comm.setCommParams(params);
        discover.setConnectionType(commParams.connectionType);
        if (commParams.connectionType == CommParams.DIRECT_CONN)
            discover.setMSG(commParams.IP);
    }

    public void setVisible(boolean vis) {
        if (vis) {
            // A direct connection is probed once instead of running discovery, and hiding the
            // dialog closes discovery before the superclass hides it.
            if (commParams.connectionType == CommParams.DIRECT_CONN) {
                updateDeviceInfo(commParams.IP);
            }
            else
                discover.discover();
        }
        else
            discover.close();
        super.setVisible(vis);
    }

    private void updateDeviceInfo(String ip) {
        // The device is probed on TCP port 3534 with a 200 ms timeout. Connect failures are
        // ignored, and isConnected decides the outcome.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(Communicator.getAddress(ip), 3534), 200);
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
        }
        if (s.isConnected()) {
            try {
                s.close();
            } catch (IOException e) {
            }
            // When the probe succeeds, the socket is closed and a row is added with the device's
            // info. Otherwise the row holds only the IP.
            discover.setMSG(ip, comm.getInfo());
        }
        else {
            discover.setMSG(ip);
        }
    }

    /**
     * Null until a program listing succeeds, and afterwards it holds the name from the most recent
     * listing.
     */
    public String getRemoteProjectName() {
        return remotePrjName;
    }
}
