/*
 * Wizard step where the user types the MSG address by hand. A document listener on the address
 * field keeps Next disabled while the trimmed text is empty. The text is copied into the shared
 * Global.IP when the panel is left, for later steps to use. Next routes by the shared mode: system
 * mode goes to system update, backup to the backup file panel, anything else to restore
 * configuration.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IPAddressDescriptor extends WizardPanelDescriptor {

	public static final String IDENTIFIER = "IP_ADDRESS_PANEL";
	private IPAddressView view;
	
	public IPAddressDescriptor() {
		view = new IPAddressView();
		setPanelComponent(view.getView());
		setPanelDescriptorIdentifier(IDENTIFIER);
		
		view.getIPField().getDocument().addDocumentListener(new DocumentListener(){

			public void changedUpdate(DocumentEvent e) {
				updateNextButton();
			}

			public void insertUpdate(DocumentEvent e) {
				updateNextButton();
			}

			public void removeUpdate(DocumentEvent e) {
				updateNextButton();
			}
			
			// Whitespace-only input such as "   " counts as empty and keeps Next disabled.
			private void updateNextButton(){
				if(view.getIPField().getText().trim().length()==0)
					getWizard().setNextFinishButtonEnabled(false);
				else
					getWizard().setNextFinishButtonEnabled(true);
			}
			
		});
	}

	public Object getNextPanelDescriptor() {
		if(Global.isSystem())
			return SystemUpdateDescriptor.IDENTIFIER;
		
		if(Global.isBackup())
			return BackupFileDescriptor.IDENTIFIER;
		else
			return RestoreConfigDescriptor.IDENTIFIER;
	}

	public Object getBackPanelDescriptor() {
		return MSGSelectDescriptor.IDENTIFIER;
	}

	/**
	 * This only disables Next; if the field was filled on an earlier visit, the button is left as
	 * it is.
	 */
	public void aboutToDisplayPanel(){
		if(view.getIPField().getText().trim().length()==0)
			getWizard().setNextFinishButtonEnabled(false);
	}
	
	public void aboutToHidePanel(){
		// The untrimmed text is stored.
		Global.IP = view.getIPField().getText();
	}
}
