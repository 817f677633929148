/*
 * Final wizard step that reboots the MSG at Global.IP and then reports success. All buttons are
 * disabled while a worker thread sends the reboot, waits one second, and sets the status text by
 * mode. After that it enables Finish and keeps Cancel off.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class RebootDescriptor extends WizardPanelDescriptor {

	public static final String IDENTIFIER = "REBOOT_PANEL";
	private RebootView rebootView;
	private BRCommunicator comm;
	
	public RebootDescriptor() {
		rebootView = new RebootView();
		
		setPanelComponent(rebootView.getView());
		setPanelDescriptorIdentifier(IDENTIFIER);

	}


	public Object getNextPanelDescriptor() {
		return FINISH;
	}

	public Object getBackPanelDescriptor() {
		// In backup mode Back leads to the backup file panel; otherwise it leads to MSG selection.
		if(Global.mode==Global.BACKUP)
			return BackupFileDescriptor.IDENTIFIER;
		else
			return MSGSelectDescriptor.IDENTIFIER;
	}

	public void aboutToDisplayPanel(){
		getWizard().setNextFinishButtonEnabled(false);
		getWizard().setBackButtonEnabled(false);
		getWizard().setCancelButtonEnabled(false);
		
	}

	public void displayingPanel(){
		// The reboot runs on a new thread, so displayingPanel returns at once.
		Thread thread = new Thread(new Runner());
		thread.start();
	}
	// reboots the MSG and reports that the wizard has finished
	private class Runner implements Runnable{
		public void run() {
			comm = new BRCommunicator();
			comm.setIPAddress(Global.IP);
			comm.reboot();
			// An interrupted sleep is ignored, and the status is still reported.
			try{Thread.sleep(1000); }catch(InterruptedException ie){}
			if(Global.mode==Global.BACKUP)
				rebootView.setStatus("Backup finished successfully");
			else
				rebootView.setStatus("Restore finished successfully");
			getWizard().setNextFinishButtonEnabled(true);
			getWizard().setCancelButtonEnabled(false);
		}
		
	}
}
