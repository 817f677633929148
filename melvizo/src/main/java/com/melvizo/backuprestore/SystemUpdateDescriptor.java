/*
 * Shows the progress of a system update on the device and ends the wizard. All buttons are
 * disabled before display, then a Runner thread connects, reads the project list, removes every
 * project after the first one at a time, and sends a reboot. A failure while connecting, listing
 * or removing reports on the progress view, re-enables Back and Cancel, and stops the run. Success
 * enables Finish.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class SystemUpdateDescriptor extends WizardPanelDescriptor
{
	public static final String IDENTIFIER= "SYSTEM_UPDATE_PANEL";
	private ProgressView restoreView;
	private BRCommunicator comm;
	
	////////////////////////////////////////////////////
	// for simulation mode
	private final boolean TEST_MODE= false;
	////////////////////////////////////////////////////
	
	public SystemUpdateDescriptor() 
	{
		restoreView= new ProgressView("System Update");
		setPanelComponent(restoreView.getView());
		setPanelDescriptorIdentifier(SystemUpdateDescriptor.IDENTIFIER);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	public Object getNextPanelDescriptor()
	{
		// Next acts as Finish, so this panel ends the wizard.
		return FINISH;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	public Object getBackPanelDescriptor()
	{
		return MSGSelectDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#aboutToDisplayPanel()
	 */
	public void aboutToDisplayPanel()
	{
		getWizard().setNextFinishButtonEnabled(false);
		getWizard().setBackButtonEnabled(false);
		// No button can leave the panel while the update runs.
		getWizard().setCancelButtonEnabled(false);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#displayingPanel()
	 */
	public void displayingPanel()
	{
		Thread t= new Thread(new Runner());
		t.start();
	}
	
	private void enableBackCancel()
	{
		// Next stays disabled, so after a failure the user can only go back or cancel.
		getWizard().setBackButtonEnabled(true);
		getWizard().setCancelButtonEnabled(true);
	}
	
	class Runner implements Runnable 
	{
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			// A new communicator on each run, with a separate connection opened and closed for
			// each request.
			comm= new BRCommunicator();
			comm.setIPAddress(Global.IP);
			
			restoreView.setStatus("Connecting...");
			if(!comm.openConnection())
			{
				restoreView.setStatus("Unable to connect!");
				enableBackCancel();
				return;
			}
			String[] projects= comm.getProjects();
			comm.closeConnection();
			// An empty project list is treated as a failed request.
			if(projects.length==0)
			{
				restoreView.setStatus("Unable to get projects list!");
				enableBackCancel();
				return;
			}
			
			restoreView.setStatus("Getting MSG info...");
			comm.openConnection();
			comm.getMsgInfo();
			comm.closeConnection();
			int step= 0;
			// Splits 90% of the bar over the removals: 4 projects give 3 removals of 90/3 = 30
			// each; with a single project the loop does nothing and step stays 0.
			if(projects.length > 1)
				step= 90/(projects.length-1);
			int current= 0;

			// Starts at 1, so the first listed project is never removed.
			for(int i= 1;i<projects.length;i++)
			{
				restoreView.setStatus("Removing "+projects[i]+"...");
				if(!comm.openConnection())
				{
					restoreView.setStatus("Unable to connect!");
					enableBackCancel();
					return;
				}
				boolean ok= comm.removeProject(projects[i]);
				comm.closeConnection();
				if(!ok)
				{
					restoreView.setStatus("Unable to remove "+projects[i]);
					enableBackCancel();
					return;
				}
				
				current+=step;
				restoreView.setProgressValue(current);
			}
			restoreView.setStatus("Rebooting MSG...");
			comm.reboot();

			// The bar is set to 100 after the reboot request, whatever the last removal step
			// reached.
			restoreView.setProgressValue(100);
			restoreView.setStatus("System update finished.");
			
			getWizard().setNextFinishButtonEnabled(true);
			// Cancel is disabled and Back has been off since display, so Finish is the only way
			// out.
			getWizard().setCancelButtonEnabled(false);
		}
	}

}
