/*
 * First wizard step: it shows the static welcome view, always leads to the type selection panel,
 * and has no back target (null).
 */
package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class IntroDescriptor extends WizardPanelDescriptor {

	public final static String IDENTIFIER = "INTRO_PANEL";

	public IntroDescriptor(){
		super(IDENTIFIER,new IntroView().getView());
	}

	public Object getNextPanelDescriptor() {
		return TypeDescriptor.IDENTIFIER;
	}

	public Object getBackPanelDescriptor() {
		return null;
	}
}
