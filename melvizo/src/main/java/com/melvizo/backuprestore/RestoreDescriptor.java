/*
 * Shows the progress of restoring a backup archive onto the device through a BRCommunicator, then
 * leads to the reboot panel. aboutToDisplayPanel disables all wizard buttons, and displayingPanel
 * starts a Runner thread that does the work in order: read the device's project list and info,
 * extract Global.file into a temp directory, load the selection config, check versions, remove
 * existing projects, install the selected .tgz archives, send system files, and delete the
 * extracted files. Each failing step reports on restoreView and re-enables Back and Cancel, while
 * success enables Next. The Runner's fields carry state between these steps, and its step and
 * current values drive the progress bar, which communicator progress events fill in between steps.
 */
package com.melvizo.backuprestore;

import com.melvizo.update.StaticUtils;
import com.melvizo.wizard.WizardPanelDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class RestoreDescriptor extends WizardPanelDescriptor 
{
	/**
	 * Key set as this panel's identifier in the constructor.
	 */
	public static final String IDENTIFIER= "RESTORE_PANEL";
	private ProgressView restoreView;
	/**
	 * Replaced with a new communicator each time a Runner starts.
	 */
	private BRCommunicator comm;
	
	////////////////////////////////////////////////////
	// for simulation mode
	private final boolean TEST_MODE= false;
	////////////////////////////////////////////////////
	
	public RestoreDescriptor() 
	{
		restoreView= new ProgressView("Restore");
		setPanelComponent(restoreView.getView());
		setPanelDescriptorIdentifier(RestoreDescriptor.IDENTIFIER);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	public Object getNextPanelDescriptor()
	{
		// Next is enabled only after a complete restore, so the reboot panel is reached only then.
		return RebootDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	public Object getBackPanelDescriptor()
	{
		return RestoreConfigDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#aboutToDisplayPanel()
	 */
	public void aboutToDisplayPanel()
	{
		// No button can leave the panel while the restore runs; the Runner later re-enables Back
		// and Cancel on failure, or Next on success.
		getWizard().setNextFinishButtonEnabled(false);
		getWizard().setBackButtonEnabled(false);
		getWizard().setCancelButtonEnabled(false);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#displayingPanel()
	 */
	public void displayingPanel()
	{
		// The restore runs on its own thread, so this method returns at once, and the Runner
		// reports through restoreView and the wizard buttons.
		Thread run= new Thread(new Runner());
		run.start();
	}
	
	/**
	 * Called on the failure paths; Next stays disabled, so the user can only go back or cancel.
	 */
	private void enableBackCancel()
	{
		getWizard().setBackButtonEnabled(true);
		getWizard().setCancelButtonEnabled(true);
	}
	
	/**
	 * delets all restore files from  system
	 * 
	 * @param files - list of files to delete
	 */
	private void deleteFiles(List<File> files)
	{
		// Deletes only the listed extracted files, in list order; the temp directory itself is not
		// removed here.
		for(int i= 0;i<files.size();i++)
			files.get(i).delete();
		System.gc();
	}
	
	class Runner implements Runnable,PropertyChangeListener 
	{
		/**
		 * Percentage of the bar given to each removal or install; current is the running total of
		 * completed steps.
		 */
		private int step;
		private int current;
		/**
		 * Index 0 supplies the system version in checkVersions and is never removed; indexes 1 and
		 * up are removed before installing.
		 */
		private String[] projects;
		/**
		 * Device info from getMsgInfo; element 0 is compared with the MSGID from restore.ini.
		 */
		private String[] info;
		private Properties props= new Properties();
		/**
		 * When true, only projects whose config key is "1" are counted and installed, and system
		 * files are sent.
		 */
		private boolean configUsed;
		private List<File> files;
		private String name;
		private String prj;
		private File f;
		private File tmpdir;
		
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run()
		{
			comm= new BRCommunicator();
			// Registered so that upload progress reported by the communicator moves the bar within
			// the current step.
			comm.addPropertyChangeListener(this);
			comm.setIPAddress(Global.IP);	
			
			restoreView.setStatus("Connecting...");
			// Each request opens and closes its own connection.
			if(!comm.openConnection())
			{
				restoreView.setStatus("Unable to connect!");
				enableBackCancel();
				return;
			}
			projects= comm.getProjects();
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
			info= comm.getMsgInfo();
			comm.closeConnection();
			
			tmpdir= StaticUtils.getTmpDir();
			
			try
			{
				// Unpacks the selected backup into the temp directory; a null result or any
				// exception means the file is not a usable backup.
				files= StaticUtils.extractFiles(tmpdir,Global.file,null);
				if(files==null)
					throw new IOException("no backup file: "+Global.file);
			}catch(Exception e)
			{
				restoreView.setStatus("Selected file is not a backup file or file is corrupted!");
				enableBackCancel();
				return;
			}
				
			// loadConfig has already reported the problem and cleaned up when it returns false.
			if(!loadConfig())
				return;
			
			int regularProjects= checkVersions();
			// checkVersions has already reported its -1 case, so only zero needs a message here;
			// both values stop the run at the next check.
			if(regularProjects == 0)
			{
				restoreView.setStatus("Canceled. No application selected to restore!");
				deleteFiles(files);
				enableBackCancel();
			}
			if(regularProjects <=0)
				return;
			
			step= 0;
			// The roughly 90% before completion is split over removals plus installs; with 3
			// projects (2 to remove) and 4 installs, step is 90/6 = 15. Integer division can leave
			// a gap, as 90/7 = 12 reaches 84, and the final jump to 100 covers it.
			if(projects.length > 1)
				step= 90/((projects.length-1)+regularProjects);
			else if(regularProjects > 0)
				step= 90/regularProjects;
			current= 0;
			
			// Old projects are removed before any archive is installed.
			if(!removeOldProjects())
				return;
			
			if(!installProjects())
				return;
			
			sendSystemFiles();
				
			// The listener is removed before the bar is set to 100, so no later progress event
			// resets it.
			comm.removePropertyChangeListener(this);
			
			restoreView.setStatus("Cleaning up.");
			deleteFiles(files);
			
			restoreView.setProgressValue(100);
			restoreView.setStatus("Restore complete.");
			restoreView.setInfo("Press \"Next\" to reboot device.");
			getWizard().setNextFinishButtonEnabled(true);
		}
		
		/**
		 * reads up configuration file but if it's not loaded it tries
		 * to get configuration from global configuration properties 
		 * 
		 * @return true if everything is ok, false otherwise
		 */
		private boolean loadConfig()
		{
			// restore.ini comes from the extracted backup, not from the user's disk.
			File f= new File(tmpdir,"restore.ini");
			if(f.exists())
			{
				FileInputStream fis= null;
				try
				{
					fis= new FileInputStream(f);
					props.load(fis);
					// Set only when the load finishes without an exception; after a failed load
					// props stays empty and the MSGID check below passes.
					configUsed= true;
				}catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}catch(IOException ioe)
				{
					ioe.printStackTrace();
				}finally
				{
					if(null != fis)
						try
						{
							fis.close();
						}catch(IOException ignore){}
				}
				////////////////////////////////////////////////////////////////////////////////////
				// checking if they are for the same MSG
				String id= props.getProperty("MSGID","");
				// An absent or empty MSGID skips the match.
				if(id.length() > 0 && !id.equals(info[0]))
				{
					restoreView.setProgressValue(100);
					restoreView.setStatus("Canceled. Selected restore file is not for selected MSG !");
					deleteFiles(files);
					enableBackCancel();
					return false;
				}
				////////////////////////////////////////////////////////////////////////////////////
			}else if(null != Global.configProperties)
			{
				// Uses the global Properties object itself, not a copy.
				props= Global.configProperties;
				configUsed= true;
			}
			return true;
		}
		
		
		/**
		 * sends system files
		 */
		private void sendSystemFiles()
		{
			// Without a config, no system files are sent.
			if(!configUsed)
				return;
			
			restoreView.setStatus("Restoring system files...");
				
			// caldata.bin
			if(props.getProperty("FirstCalibration","").equals("1"))
			{
				// The calibration pair is sent together whenever FirstCalibration is "1".
				sendSystemFile("caldata.bin");
				sendSystemFile("caldata.ini");
			}
			// hardware.bin
			if(props.getProperty("HWConfiguration","").equals("1"))
				sendSystemFile("hardware.bin");
		}
		
		/**
		 * sends system file to the /scripts/misc directory
		 */
		private void sendSystemFile(String name)
		{
			// A file missing from the backup is only logged, and the restore continues.
			f= new File(tmpdir,name);
			if(f.exists())
			{
				System.out.println("Sending system file: "+name);
				comm.sendFile(f,"/scripts/misc/"+name);
			}else
				System.out.println("System file not found: "+name);
		}
		
		private void pause()
		{
			try
			{
				// Gives the device a one-second pause between operations; an interruption just
				// ends the pause early.
				Thread.sleep(1000);
			}catch(InterruptedException ignore){}
		}
		
		/**
		 * installs projects
		 * 
		 * @return true,if all is ok, false otherwise
		 */
		private boolean installProjects()
		{
			for(int i= 0;i<files.size();i++)
			{
				f= files.get(i);
				name= f.getName();
				if(name.endsWith(".tgz"))
				{
					if(configUsed)
					{
						// Takes the text between the first '_' and the last '.' as the config key:
						// "03_Tools.tgz" gives "Tools", and a name with no '_' gives "Tools" from
						// "Tools.tgz".
						prj= name.substring(name.indexOf('_')+1,name.lastIndexOf('.'));
						// Uses the same selection rule as checkVersions, so the archives installed
						// match the count used for step.
						if(!props.getProperty(prj,"").equals("1"))
							continue;
					}
					
					restoreView.setStatus("Installing "+name+"...");
					// A connection or install failure deletes the extracted files and stops the
					// run, so sendSystemFiles is never reached.
					if(!comm.openConnection())
					{
						restoreView.setStatus("Unable to connect!");
						enableBackCancel();
						deleteFiles(files);
						return false;
					}
					if(!comm.addProject(f))
					{
						restoreView.setStatus("Unable to install "+name);
						enableBackCancel();
						deleteFiles(files);
						return false;
					}
					comm.closeConnection();
					// Moves the bar to the end of this step; propertyChange fills in progress
					// while the upload runs.
					current+= step;
					restoreView.setProgressValue(current);
					pause();
				}
			}
			return true;
		}
		
		
		/**
		 * checks versions of projects to be installed vs current
		 * 
		 * @return number of projects to install, -1 if a project needs a newer system version
		 */
		private int checkVersions()
		{
			name= projects[0];
			// Current system version from the "_v" suffix of projects[0] with underscores removed,
			// e.g. "sys_v1_2_3" gives 123; with no "_v" it is 0.
			int pos= name.indexOf("_v");
			int currentVersion= 0;
			if(pos > -1)
				currentVersion= Integer.parseInt(name.substring(pos+2).replaceAll("_",""));
			int version;
			int projectCount= 0;
			for(int i= 0;i<files.size();i++)
			{
				name= files.get(i).getName();
				if(name.endsWith(".tgz"))
				{
					if(configUsed)
					{
						prj= name.substring(name.indexOf('_')+1,name.lastIndexOf('.'));
						if(!props.getProperty(prj,"0").equals("1"))
							continue;
					}
					
					// Archive version is the number between the last '-' and the last '.', e.g.
					// "02_App-120.tgz" gives 120; if it is missing or not a number it counts as 0.
					pos= name.lastIndexOf('-');
					version= 0;
					if(pos > -1)
					{
						try
						{
							version= Integer.parseInt(name.substring(pos+1,name.lastIndexOf('.')));
						}catch(Exception e){}
					}
					
					// A single archive newer than the system aborts the whole restore before
					// anything is removed; equal or older versions pass.
					if(version > currentVersion)
					{
						restoreView.setStatus("Version missmatch. System needs upgrade.");
						deleteFiles(files);
						enableBackCancel();
						return -1;
					}
					projectCount++;
				}
					
			}
			return projectCount;
		}		
		
		/**
		 * removes old projects
		 * 
		 * @return true,if all is ok, false otherwise
		 */
		private boolean removeOldProjects()
		{
			// Starts at 1 so the entry that supplies the system version is kept.
			for(int i= 1;i<projects.length;i++)
			{
				restoreView.setStatus("Removing "+projects[i]+"...");
				// The bar runs indeterminate during a removal because no progress is reported for
				// it.
				restoreView.setIndeterminate(true);
				if(!comm.openConnection())
				{
					restoreView.setStatus("Unable to connect!");
					restoreView.setIndeterminate(false);
					enableBackCancel();
					return false;
				}
				boolean ok= comm.removeProject(projects[i]);
				comm.closeConnection();
				if(!ok)
				{
					restoreView.setStatus("Unable to remove "+projects[i]);
					restoreView.setIndeterminate(false);
					enableBackCancel();
					return false;
				}
				current+=step;
				restoreView.setProgressValue(current);
				restoreView.setIndeterminate(false);
				pause();
			}
			return true;
		}
		
		
		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			// Scales a 0–100 progress value into the current step and caps it there: with current
			// 30, step 15 and value 50, the bar shows 30 + min(15, 750/100 = 7) = 37.
			if("progress".equals(e.getPropertyName()))
			{
				int val= ((Integer)e.getNewValue()).intValue();
				restoreView.setProgressValue(current+Math.min(step,((val*step)/100)));
			}
		}
	}
}
