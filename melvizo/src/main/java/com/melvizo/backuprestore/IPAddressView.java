/*
 * Builds a panel with a prompt label above a 15-column text field. Callers place getView() in
 * their own layout and read or watch the typed address through getIPField().
 */
package com.melvizo.backuprestore;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IPAddressView {
	private JPanel jpnlView;
	private JTextField jtfIP;

	public IPAddressView(){
		initView();
	}

	private void initView(){
		jpnlView = new JPanel(new GridBagLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		jtfIP = new JTextField(15);
		jpnlView.add(new JLabel("Enter the IP address of the MSG"), new GridBagConstraints(0,0,1,1,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new Insets(0,0,5,0),0,0));
		// Weight 1.0 with fill NONE gives the cell the spare width while the field keeps its
		// 15-column width, anchored left.
		jpnlView.add(jtfIP, new GridBagConstraints(0,1,1,1,1.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
	}

	public Component getView(){
		return jpnlView;
	}

	/**
	 * @return the field the IP address is typed into
	 */
	public JTextField getIPField(){
		// Returns the live field with no check of its text, so any validation of the address is
		// the caller's job.
		return jtfIP;
	}
}
