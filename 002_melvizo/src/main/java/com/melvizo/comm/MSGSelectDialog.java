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

/**
 * MSGSelectDialog selects devices from list.
 * 
 */
public class MSGSelectDialog implements ActionListener
{
//	### Discover mode constants ###
	/** Discover all LinuxMSG devices. */
	public static final int MODE_LMSG = 0;

	/** Discover all LinuxMSG devices that support update. */
	public static final int MODE_UPDATE = 1;


	/** Discover mode */
	private int mode = MODE_LMSG;



	private JTable msgTable = new JTable();
	private JScrollPane tableScroll = new JScrollPane(msgTable);
	private JToolBar toolBar = new JToolBar();
	private JButton refreshButton = new JButton(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/Refresh24.gif")));
	private JButton linkButton = new JButton(new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/WebComponent24.gif")));
	private JButton okButton = new JButton(MSGCommStrings.btn_OK);
	private JButton cancelButton = new JButton(MSGCommStrings.btn_Cancel);

	private DiscoverMSG discover = new DiscoverMSG(msgTable);
	private String address;
	private String msg[];
	private int connectionType = 0;
	private CommParams commParams;

	private Communicator comm;

	private MSG selectedMSG;

	private JDialog dlgSelector;
	private JLabel jlblMode;


	public MSGSelectDialog(Frame owner, String title, boolean modal)
	{
		dlgSelector = new JDialog(owner, title, modal);

		initDialog();
	}


	public MSGSelectDialog(Dialog owner, String title, boolean modal)
	{
		dlgSelector = new JDialog(owner, title, modal);

		initDialog();
	}


	private void cancelAction()
	{
		address = null;
		selectedMSG = null;
		commParams = null;
		setVisible(false);
	}


	public void setCommParams(CommParams commParams, boolean control)
	{
		if(control && comm != null)
			comm.setCommParams(commParams);
		setCommParams(commParams);
	}


	public void setCommParams(CommParams commParams)
	{
		this.commParams = commParams;
		connectionType = commParams.connectionType;
		address = commParams.IP;
		discover.connectionType = commParams.connectionType;

		if(connectionType == 1)
		{
			updateDeviceInfo(this.commParams.IP);
		}

		updateModeLabel();
	}


	private void updateModeLabel()
	{
		switch(connectionType)
		{
		case 0:
			jlblMode.setText(MSGCommStrings.lbl_Local_network);
			break;

		case 1:
			jlblMode.setText(MSGCommStrings.lbl_Direct_connection_IP);
			break;

		case 2:
			jlblMode.setText(MSGCommStrings.lbl_Internet_server);
			break;

		case 3:
			jlblMode.setText(MSGCommStrings.lbl_Serial);
			break;

		default:
			break;
		}
	}


	private void updateDeviceInfo(String address)
	{
		Socket socket = new Socket();
		try
		{
			InetSocketAddress isa = new InetSocketAddress(Communicator.getAddress(address), 3534);
			socket.connect(isa, 200);
		}
		catch(SocketTimeoutException ex)
		{
			Logger.getLogger(getClass().getName()).log(Level.FINER, "Exception", ex);
		}
		catch(IOException ex)
		{
			Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", ex);
		}

		if(socket.isConnected())
		{
			try
			{
				socket.close();
			}
			catch(IOException ex)
			{
				Logger.getLogger(getClass().getName()).log(Level.FINE, "Exception", ex);
			}
			discover.setMSG(address, comm.getInfo());
		}
		else
		{
			discover.setMSG(address);
		}
	}


	public CommParams getCommParams()
	{
		return commParams;
	}


	public void setMode(int mode)
	{
		this.mode = mode;
	}


	public void setCommunicator(Communicator comm)
	{
		this.comm = comm;
		this.comm.setParentComponent(dlgSelector);
	}


	public void actionPerformed(ActionEvent event)
	{
		Object src = event.getSource();
		if(src.equals(okButton))
			okAction();
		else
		if(src.equals(cancelButton))
			cancelAction();
		else
		if(src.equals(refreshButton))
			refresh();
		else
		if(src.equals(linkButton))
			link();
		else
		if(src.equals(dlgSelector))
		{
			address = null;
			selectedMSG = null;
			commParams = null;
			setVisible(false);
		}
		else
		{
			System.out.println("Src: " + src);
		}
	}


	/**
	 * Link action performed
	 */
	private void link()
	{
		ConnectionTypePanel conn = new ConnectionTypePanel();
		conn.enableSerial(commParams.serialEnabled);
		conn.setConnectionType(connectionType);
		int result = JOptionPane.showConfirmDialog(dlgSelector, conn, MSGCommStrings.ttl_Connection_type, JOptionPane.OK_CANCEL_OPTION);
		if(result == JOptionPane.OK_OPTION)
		{
			int oldType = connectionType;

			connectionType = conn.getConnectionType();

			if(oldType == 2 && oldType != connectionType)
			{
				ServerComm server = ServerComm.getInstance();
				server.closeConnenction();
			}

			discover.clear();
			updateModeLabel();
			discover.connectionType = connectionType;
			refresh();
		}
	}


	/**
	 * OK action performed
	 */
	private void okAction()
	{
		int selectedRow = msgTable.getSelectedRow();
		if(selectedRow == -1)
		{
			JOptionPane.showMessageDialog(dlgSelector, MSGCommStrings.msg_You_must_select_device, MSGCommStrings.ttl_Error,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		msg = new String[6];
		msg[0] = (String) msgTable.getValueAt(selectedRow, 0);

		for(int i = 1; i < 5; i++)
			msg[i] = (String) msgTable.getValueAt(selectedRow, i + 1);


		selectedMSG = discover.getMSG(selectedRow);

		address = (String) msgTable.getValueAt(selectedRow, 0);

		if(commParams != null)
		{
			commParams.IP = address;
			try
			{
				commParams.linuxMSGVersion = discover.getMSG(selectedRow).linuxMSGVersion;
				msg[5] = commParams.linuxMSGVersion;
			}
			catch(Exception ex)
			{
				System.out.println(getClass() + ", actionPerformed(), ex: " + ex.getMessage());
			}

			commParams.connectionType = connectionType;
		}

		setVisible(false);
	}


	private void refresh()
	{
		switch(connectionType)
		{
		case 1:
			refreshDirect();
			break;

		case 2:
			refreshServer();
			break;

		case 3:
			refreshSerial();
			break;

		default:
			discover.discover();
		}
	}


	private void refreshServer()
	{
		List remoteDevices = comm.getRemoteDevices();
		if(!remoteDevices.isEmpty())
		{
			ServerComm server = ServerComm.getInstance();
			List msgs = server.getRemoteMSGs();

			if(msgs.isEmpty())
				discover.setMSGs(remoteDevices);
			else
				discover.setMSGsList(msgs);
		}

	}


	private void refreshSerial()
	{
		int tmpType = commParams.connectionType;

		comm.setConnectionType(3);
		discover.setMSG("0.0.0.0", comm.getInfo());

		commParams.connectionType = tmpType;
		comm.setConnectionType(tmpType);
	}


	private void refreshDirect()
	{
		address = JOptionPane.showInputDialog(dlgSelector, MSGCommStrings.msg_Enter_IP_address, address);
		if(address != null)
		{
			int tmpType = commParams.connectionType;

			commParams.connectionType = connectionType;

			String tmpIP = commParams.IP;
			commParams.IP = address;

			String sInfo;
			if(mode == MODE_LMSG)
				sInfo = comm.getInfo();
			else
				sInfo = comm.getInfoUpdate();

			if(sInfo == null)
				return;

			discover.setMSG(address, sInfo);

			commParams.IP = tmpIP;
			commParams.connectionType = tmpType;

			if(msgTable.getRowCount() > 0)
				msgTable.getSelectionModel().setSelectionInterval(0, 0);
		}
	}


	/**
	 * Sets filter: LinuxMSG, JDoors or MSK
	 */
	public void setFilter(int type)
	{
		discover.setFilter(type);
	}


	public String getIP()
	{
		return address;
	}


	public String[] getMsg()
	{
		return msg;
	}


	/**
	 * Returns selected MSG
	 * 
	 * @return MSG
	 */
	public MSG getSelectedMsg()
	{
		return selectedMSG;
	}


	private void initDialog()
	{
		toolBar.setFloatable(false);

		refreshButton.setToolTipText(MSGCommStrings.ttp_Refresh);
		refreshButton.setActionCommand("Refresh");
		refreshButton.addActionListener(this);

		linkButton.addActionListener(this);
		linkButton.setToolTipText(MSGCommStrings.ttp_Link_Setup);
		linkButton.setActionCommand("Link");

		okButton.addActionListener(this);
		okButton.setEnabled(false);

		cancelButton.addActionListener(this);

		msgTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		msgTable.getTableHeader().setReorderingAllowed(false);
		msgTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		msgTable.getColumnModel().getColumn(0).setPreferredWidth(115);
		msgTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		msgTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		msgTable.getColumnModel().getColumn(3).setPreferredWidth(80);
		msgTable.getColumnModel().getColumn(4).setPreferredWidth(110);
		msgTable.getColumnModel().getColumn(5).setPreferredWidth(200);

		msgTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2 && msgTable.getSelectedRow() != -1)
					MSGSelectDialog.this.actionPerformed(new ActionEvent(MSGSelectDialog.this.okButton, ActionEvent.ACTION_PERFORMED,
							MSGSelectDialog.this.okButton.getActionCommand()));
			}
		});
		msgTable.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e)
			{
				int row = e.getY() / msgTable.getRowHeight();
				if(row < msgTable.getRowCount())
					msgTable.setToolTipText((String) msgTable.getValueAt(row, 5));
				else
					msgTable.setToolTipText(null);
			}

		});
		msgTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				if(msgTable.getSelectedRow() != -1)
					okButton.setEnabled(true);
				else
					okButton.setEnabled(false);
			}

		});

		JPanel jpnlMain = new JPanel(new BorderLayout(5, 5));
		jlblMode = new JLabel();
		jpnlMain.add(jlblMode, BorderLayout.NORTH);
		jpnlMain.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
		dlgSelector.getContentPane().add(jpnlMain, BorderLayout.CENTER);
		jpnlMain.add(tableScroll, BorderLayout.CENTER);

		dlgSelector.getContentPane().add(toolBar, BorderLayout.NORTH);
		toolBar.add(refreshButton);
		toolBar.add(linkButton);

		JPanel jpnlButtons = new JPanel(new GridLayout(1, 2, 5, 5));
		JPanel jpnlBottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		jpnlBottom.setBorder(BorderFactory.createEmptyBorder(0, 11, 6, 6));
		jpnlBottom.add(jpnlButtons);
		dlgSelector.getContentPane().add(jpnlBottom, BorderLayout.SOUTH);

		jpnlButtons.add(okButton, null);
		jpnlButtons.add(cancelButton, null);

		dlgSelector.getRootPane().getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
		dlgSelector.getRootPane().getActionMap().put("close", new CloseAction());
		dlgSelector.setSize(550, 300);
		dlgSelector.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				address = null;
				selectedMSG = null;
				commParams = null;
				discover.close();
			}

		});
	}


	public void setVisible(boolean visible)
	{
		if(visible)
		{
			comm.setParentComponent(dlgSelector);

			discover.discover();
		}
		else
		{
			discover.close();
		}

		dlgSelector.setVisible(visible);
	}


	public void setLocationRelativeTo(Component component)
	{
		dlgSelector.setLocationRelativeTo(component);
	}

	private class CloseAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent ae)
		{
			cancelAction();
		}
	}

}
