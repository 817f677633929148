/*
 * Lets the user pick a .tbz2 system file, then goes on to device selection, or back to the system
 * intro panel. It works like the restore-file panel: Next is disabled on each display, the browse
 * action rejects names without the extension, and an accepted file goes into Global.file and its
 * folder into user preferences. Global.file is shared with the restore-file panel, so whichever
 * panel chose a file last sets the value.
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

public class SystemFileDescriptor extends WizardPanelDescriptor
{
	public static final String IDENTIFIER= "SYSTEM_FILE_PANEL";
	/**
	 * Preference key for the folder of the last chosen system file.
	 */
	private static final String SYSTEM_PATH= "SYSTEM_PATH";
	
	private FileSelectView fileView= new FileSelectView();
	
	public SystemFileDescriptor() 
	{
		fileView.setBrowseAction(new BrowseAction());
		fileView.setMessage("Select system file");
		setPanelComponent(fileView.getView());
		setPanelDescriptorIdentifier(SystemFileDescriptor.IDENTIFIER);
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
		return SystemIntroDescriptor.IDENTIFIER;
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#aboutToDisplayPanel()
	 */
	public void aboutToDisplayPanel()
	{
		// Next is enabled again only by an accepted browse.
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
			// Uses the same preferences node as the restore-file picker, but the separate key
			// keeps the two remembered folders apart.
			Preferences prefs= Preferences.userNodeForPackage(BackupFileDescriptor.class);
			JFileChooser dlg= new JFileChooser(prefs.get(SYSTEM_PATH,""));
			// The filter only limits the listing, so the extension is checked again after
			// selection.
			dlg.setFileFilter(new CustomFileFilter("tbz2","LMSG System Files (*.tbz2)"));
			if(dlg.showOpenDialog(fileView.getView()) == JFileChooser.APPROVE_OPTION)
			{
				File f= dlg.getSelectedFile();
				if(!f.getName().toLowerCase().endsWith(".tbz2"))
				{
					JOptionPane.showMessageDialog(fileView.getView(),"Selected file is not LMSG System file.","Error",JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The folder is saved only for an accepted file, so the next browse opens there.
				prefs.put(SYSTEM_PATH,f.getParent());
				fileView.setFileName(f.getAbsolutePath());
				getWizard().setNextFinishButtonEnabled(true);
				// Overwrites any file chosen earlier in the wizard.
				Global.file= f;
			}
		}
	}
}
