/*
 * Builds a panel holding one status label that starts as "Rebooting MSG...". The caller shows
 * getView() and updates the text through setStatus as the reboot proceeds.
 */
package com.melvizo.backuprestore;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RebootView {
	private JPanel jpnlView;
	private JLabel jlblStatus;

	public RebootView(){
		initView();
	}

	private void initView(){
		jpnlView = new JPanel(new GridBagLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		jlblStatus = new JLabel("Rebooting MSG...");
		jpnlView.add(jlblStatus, new GridBagConstraints(0,0,1,1,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
	}

	public Component getView(){
		return jpnlView;
	}

	/**
	 * sets the status message
	 * @param status
	 */
	public void setStatus(String status){
		// Swing components are meant to be changed on the event dispatch thread, so a worker
		// thread should pass this call through SwingUtilities.invokeLater.
		jlblStatus.setText(status);
	}
}
