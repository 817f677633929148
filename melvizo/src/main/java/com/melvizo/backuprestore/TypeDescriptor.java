/*
 * First choice page of the wizard. When asked for the next panel it records backup or restore mode
 * in Global.mode and routes to device selection for a backup, or to the restore-file picker for a
 * restore; Back returns to the intro.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class TypeDescriptor extends WizardPanelDescriptor
{
	public static final String IDENTIFIER= "TYPE_PANEL";
	private TypeView typeView= new TypeView();
	
	public TypeDescriptor() 
	{
		setPanelComponent(typeView.getView());
		setPanelDescriptorIdentifier(TypeDescriptor.IDENTIFIER);
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getNextPanelDescriptor()
	 */
	public Object getNextPanelDescriptor()
	{
		// Global.mode is set as a side effect each time the next panel is asked for, so it follows
		// the current choice.
		if(typeView.isBackup())
		{
			// backup mode
			Global.mode= Global.BACKUP;
			return MSGSelectDescriptor.IDENTIFIER;
		}else
		{
			// restore mode
			Global.mode= Global.RESTORE;
			return RestoreFileDescriptor.IDENTIFIER;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	public Object getBackPanelDescriptor()
	{
		return IntroDescriptor.IDENTIFIER;
	}
}
