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
		if(typeView.isBackup())
		{
			// backup mode
			Global.mode= 1;
			return "MSG_SELECT_PANEL";
		}else
		{
			// restore mode
			Global.mode= 2;
			return RestoreFileDescriptor.IDENTIFIER;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.melvizo.wizard.WizardPanelDescriptor#getBackPanelDescriptor()
	 */
	public Object getBackPanelDescriptor()
	{
		return "INTRO_PANEL";
	}
}
