/*
 * Lets the user pick a .mpb restore file, then goes on to device selection, or back to the
 * backup/restore type choice. Next stays disabled until the browse action accepts a file; the
 * action stores the file in Global.file, where the restore run reads it, and remembers the file's
 * folder in user preferences for the next browse.
 */
package com.melvizo.backuprestore;

import com.melvizo.util.CustomFileFilter;
import com.melvizo.wizard.WizardPanelDescriptor;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class RestoreFileDescriptor extends WizardPanelDescriptor 
{
	public static final String IDENTIFIER= "RESTORE_FILE_PANEL";
	/**
	 * Preference key for the folder of the last chosen restore file; SystemFileDescriptor uses the
	 * same preferences node with its own key.
	 */
	private static final String BACKUP_PATH= "BACKUP_PATH";
	
	private FileSelectView fileView= new FileSelectView();
	
	public RestoreFileDescriptor() 
	{
		fileView.setBrowseAction(new BrowseAction());
		fileView.setMessage("Select restore file");
		setPanelComponent(fileView.getView());
		setPanelDescriptorIdentifier(RestoreFileDescriptor.IDENTIFIER);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	public Object getNextPanelDescriptor()
	{
		return MSGSelectDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	public Object getBackPanelDescriptor()
	{
		return TypeDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#aboutToDisplayPanel()
	 */
	public void aboutToDisplayPanel()
	{
		// Runs on every display, so returning to this panel requires browsing again before Next is
		// enabled.
		getWizard().setNextFinishButtonEnabled(false);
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
			// The filter only limits what the dialog lists; a typed name can still have another
			// extension, which the check below rejects.
			dlg.setFileFilter(new CustomFileFilter("mpb","Restore files (*.mpb)"));
			if(dlg.showOpenDialog(fileView.getView()) == JFileChooser.APPROVE_OPTION)
			{
				File f= dlg.getSelectedFile();
				
				// The extension test ignores case, so ".MPB" is accepted.
				if(!f.getName().toLowerCase().endsWith(".mpb"))
				{
					JOptionPane.showMessageDialog(fileView.getView(),"Selected file is not restore file.","Error",JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// The folder is remembered only for an accepted file.
				prefs.put(BACKUP_PATH,f.getParent());
				fileView.setFileName(f.getAbsolutePath());
				getWizard().setNextFinishButtonEnabled(true);
				// Overwrites any file chosen earlier in the wizard.
				Global.file= f;
			}
		}
		
		
	}
	
	

}
