/*
 * Wizard page that asks where to save a backup and writes it as soon as a file is chosen.
 * BrowseAction stores the choice in Global.file and starts a thread running writeBackup, which
 * fetches the application archives and the device's system files into the temp folder, zips them
 * with a restore.ini and deletes the temporaries. Next stays disabled from display until a backup
 * is written without error, and then leads to the reboot page.
 */
package com.melvizo.backuprestore;

import com.melvizo.update.StaticUtils;
import com.melvizo.util.CustomFileFilter;
import com.melvizo.wizard.WizardPanelDescriptor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class BackupFileDescriptor extends WizardPanelDescriptor
{
	public static final String IDENTIFIER= "BACKUP_FILE_PANEL";
	/**
	 * Preference key for the folder of the last chosen backup, where the chooser opens next time.
	 */
	private static final String BACKUP_PATH= "BACKUP_PATH";
	// system files of the MSG that a backup holds where it has them
	private static final String[] SYSTEM_FILES= {"hardware.ini","hardware.bin","caldata.bin","caldata.ini"};
	private FileSelectView fileView= new FileSelectView();

	public BackupFileDescriptor() 
	{
		fileView.setBrowseAction(new BrowseAction());
		fileView.setMessage("Select backup file");
		setPanelComponent(fileView.getView());
		setPanelDescriptorIdentifier(BackupFileDescriptor.IDENTIFIER);
	}

	public Object getNextPanelDescriptor()
	{
		return RebootDescriptor.IDENTIFIER;
	}

	public Object getBackPanelDescriptor()
	{
		return MSGSelectDescriptor.IDENTIFIER;
	}

	public void aboutToDisplayPanel()
	{
		getWizard().setNextFinishButtonEnabled(false);
	}

	/**
	 * writes the backup of the MSG at Global.IP to Global.file: restore.ini,
	 * each application as <prefix>_<name>.tgz and the system files it has
	 *
	 * @return null if all is ok, the reason otherwise
	 */
	static String writeBackup()
	{
		BRCommunicator comm= new BRCommunicator();
		comm.setIPAddress(Global.IP);
		String[] projects= comm.getProjects();
		if(projects.length==0)
			return "Unable to get projects list!";
		String[] info= comm.getMsgInfo();
		File tmpdir= StaticUtils.getTmpDir();
		List<File> files= new ArrayList<File>();
		Properties props= new Properties();
		props.setProperty("MSGID",info[0]);
		try
		{
			// Starts at 1 because entry 0 is the system entry, not an application; with {system,
			// measure-30, report-31} the files are 01_measure-30.tgz and 02_report-31.tgz.
			for(int i= 1;i<projects.length;i++)
			{
				File f= new File(tmpdir,String.format("%02d",i)+"_"+projects[i]+".tgz");
				// A failed fetch ends the backup; the finally block still deletes what was fetched
				// so far.
				if(!comm.getProject(projects[i],f))
					return "Unable to get "+projects[i];
				files.add(f);
				props.setProperty(projects[i],"1");
			}
			for(int i= 0;i<SYSTEM_FILES.length;i++)
			{
				File f= new File(tmpdir,SYSTEM_FILES[i]);
				// A system file the device lacks is skipped and gets no flag in restore.ini.
				if(comm.getFile("/scripts/misc/"+SYSTEM_FILES[i],f))
				{
					files.add(f);
					// Indexes 0 and 1 are the hardware files, 2 and 3 the calibration files, so
					// either file of a pair sets the same flag.
					props.setProperty(i<2 ? "HWConfiguration" : "FirstCalibration","1");
				}
			}
			File ini= new File(tmpdir,"restore.ini");
			FileOutputStream fos= new FileOutputStream(ini);
			props.store(fos,"MSG Backup");
			fos.close();
			files.add(ini);
			// The archive holds the applications, then the system files in SYSTEM_FILES order,
			// then restore.ini.
			return StaticUtils.zipFiles(Global.file,files) ? null : "Unable to write "+Global.file;
		}catch(IOException e)
		{
			return e.getMessage();
		}finally
		{
			for(int i= 0;i<files.size();i++)
				files.get(i).delete();
		}
	}

	private class BrowseAction extends AbstractAction
	{
		BrowseAction()
		{
			super("...");
			putValue(Action.SHORT_DESCRIPTION, "Browse...");
		}

		public void actionPerformed(ActionEvent e)
		{
			Preferences prefs= Preferences.userNodeForPackage(BackupFileDescriptor.class);
			JFileChooser dlg= new JFileChooser(prefs.get(BACKUP_PATH,""));
			dlg.setFileFilter(new CustomFileFilter("mpb","Backup files (*.mpb)"));
			if(dlg.showSaveDialog(fileView.getView()) == JFileChooser.APPROVE_OPTION)
			{
				File f= dlg.getSelectedFile();
				// Adds the extension when missing, ignoring case: "backup" becomes "backup.mpb",
				// "old.MPB" stays.
				if(!f.getName().toLowerCase().endsWith(".mpb"))
					f= new File(f.getParentFile(),f.getName()+".mpb");
				prefs.put(BACKUP_PATH,f.getParent());
				fileView.setFileName(f.getAbsolutePath());
				// Set before the thread starts, since writeBackup reads its target from
				// Global.file.
				Global.file= f;
				getWizard().setNextFinishButtonEnabled(false);
				fileView.setMessage("Writing backup...");
				setEnabled(false);
				new Thread(new Runnable() {
					public void run() {
						String error= writeBackup();
						BrowseAction.this.setEnabled(true);
						fileView.setMessage(error==null ? "Backup written. Press \"Next\" to reboot device." : error);
						// Next is enabled only when writeBackup returned null; otherwise its error
						// text replaces the success message.
						getWizard().setNextFinishButtonEnabled(error==null);
					}
				}).start();
			}
		}
	}
}
