/*
 * Builds the Backup/Restore wizard, or the System Update wizard when the first argument is exactly
 * "system" (so "System" still gives Backup/Restore). All twelve pages are registered before a
 * start page is chosen, because setCurrentPanel does nothing for an identifier that is not
 * registered. The modal dialog then blocks until it is closed, and the program exits.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.Wizard;

/**
 * Starts the Backup/Restore wizard; with the argument "system" the System Update wizard.
 */
public class BackupRestoreWizard {
	public static void main(String[] args) {
		boolean system= args.length > 0 && args[0].equals("system");
		Wizard wizard= new Wizard(system ? "Melvizo System Update" : "Melvizo Backup/Restore");
		wizard.registerWizardPanel(new IntroDescriptor());
		wizard.registerWizardPanel(new TypeDescriptor());
		wizard.registerWizardPanel(new MSGSelectDescriptor());
		wizard.registerWizardPanel(new IPAddressDescriptor());
		wizard.registerWizardPanel(new BackupFileDescriptor());
		wizard.registerWizardPanel(new RestoreFileDescriptor());
		wizard.registerWizardPanel(new RestoreConfigDescriptor());
		wizard.registerWizardPanel(new RestoreDescriptor());
		wizard.registerWizardPanel(new RebootDescriptor());
		wizard.registerWizardPanel(new SystemIntroDescriptor());
		wizard.registerWizardPanel(new SystemFileDescriptor());
		wizard.registerWizardPanel(new SystemUpdateDescriptor());
		if(system)
		{
			// Global.mode is set before setCurrentPanel, which runs the start page's display hooks
			// at once.
			Global.mode= Global.SYSTEM;
			wizard.setCurrentPanel(SystemIntroDescriptor.IDENTIFIER);
		}else
			wizard.setCurrentPanel(IntroDescriptor.IDENTIFIER);
		wizard.showModalDialog();
		// Reached only after the modal dialog is disposed by Finish, Cancel or the window's close
		// button.
		System.exit(0);
	}
}
