/*
 * Wizard step that lists discovered MSG devices in a table and lets the user pick one or choose
 * manual address entry. Discovery starts each time the panel is shown, and a worker thread waits
 * one second before re-enabling Back and changing the title on the event thread. Next is enabled
 * only while a row is selected or manual entry is checked. On leaving, the selected row's address
 * goes into Global.IP, and Next routes by manual entry first, then by the shared mode.
 */
package com.melvizo.backuprestore;

import com.melvizo.comm.DiscoverMSG;
import com.melvizo.wizard.WizardPanelDescriptor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *	Wizard Descritpor which implements MSGSelectView. It tries to discover
 *	LMSG. It also listen for button events and different
 *	kind of user entered data
 */

public class MSGSelectDescriptor extends WizardPanelDescriptor {

	public static final String IDENTIFIER = "MSG_SELECT_PANEL";
	private MSGSelectView msgView;
	private DiscoverMSG discover;
	private JTable jtblMSG;
	
	public MSGSelectDescriptor() {
		msgView = new MSGSelectView();
		jtblMSG = msgView.getTable();
		// The discovery object is given this same table, and aboutToHidePanel passes the selected
		// row index straight to getMSG.
		discover = new DiscoverMSG( jtblMSG, 4);
		setPanelComponent(msgView.getView());
		setPanelDescriptorIdentifier(IDENTIFIER);
		
		jtblMSG.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if(jtblMSG.getSelectedRow()!=-1)
					getWizard().setNextFinishButtonEnabled(true);
				else 
				 	getWizard().setNextFinishButtonEnabled(false);
			}
		
		});
		
		msgView.addManualIPChangeListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Both conditions are checked so that unchecking manual entry still leaves Next
				// enabled while a row is selected.
				if(msgView.isManualIP() || jtblMSG.getSelectedRow()!=-1)
					getWizard().setNextFinishButtonEnabled(true);
				else 
					getWizard().setNextFinishButtonEnabled(false);
			}
		});
	}
	
	
	public Object getNextPanelDescriptor() {
		// Manual entry takes precedence over a selected row when both are set.
		if(msgView.isManualIP())
			return IPAddressDescriptor.IDENTIFIER;
		
		if(Global.isSystem())
			return SystemUpdateDescriptor.IDENTIFIER;
		
		if(Global.isBackup())
			return BackupFileDescriptor.IDENTIFIER;
		else
			return RestoreConfigDescriptor.IDENTIFIER;
	}
	
	public Object getBackPanelDescriptor() {
		return TypeDescriptor.IDENTIFIER;
	}

	public void aboutToDisplayPanel(){
		// Back stays disabled until the Runner re-enables it about a second after display.
		getWizard().setBackButtonEnabled(false);
		if(!msgView.isManualIP())
			getWizard().setNextFinishButtonEnabled(false);
	}
	
	public void displayingPanel(){
		discover.discover();
		// waits a second, then enables back button and 
		// changes view
		Thread thread = new Thread(new Runner());
		thread.start();
	}
	
	public void aboutToHidePanel(){
		int sel = jtblMSG.getSelectedRow();
		// With no row selected, Global.IP is left unchanged here; on the manual path the address
		// panel sets it.
		if(sel!=-1){
			Global.IP = discover.getMSG(sel).IP;
		}
	}
	
	class Runner implements Runnable{

		public void run() {
			try{Thread.sleep(1000);}catch(InterruptedException ie){
				ie.printStackTrace();
			}
			// The UI update is posted to the event thread because run executes on the worker
			// thread.
			SwingUtilities.invokeLater(() -> {
				getWizard().setBackButtonEnabled(true);
				msgView.setTitle("Please select MSG and press Next");
			});
		}
		
	}
}
