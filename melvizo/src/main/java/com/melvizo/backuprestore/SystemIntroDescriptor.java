/*
 * Builds the intro panel of a wizard from a fresh intro view, registers it under a fixed
 * identifier, and always names the system file panel next.
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class SystemIntroDescriptor extends WizardPanelDescriptor 
{
	public static final String IDENTIFIER= "SYS_INTRO_PANEL";
	
	public SystemIntroDescriptor()
	{
		super(IDENTIFIER,new SysUpdateIntroView().getView());
	}
	
	public Object getNextPanelDescriptor()
	{
		return SystemFileDescriptor.IDENTIFIER;
	}

	public Object getBackPanelDescriptor()
	{
		return null;
	}
}
