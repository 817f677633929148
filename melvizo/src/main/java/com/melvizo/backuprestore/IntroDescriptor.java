package com.melvizo.backuprestore;

import com.melvizo.wizard.WizardPanelDescriptor;

public class IntroDescriptor extends WizardPanelDescriptor {

	public final static String IDENTIFIER = "INTRO_PANEL";

	public IntroDescriptor(){
		super(IDENTIFIER,new IntroView().getView());
	}

	public Object getNextPanelDescriptor() {
		return "TYPE_PANEL";
	}

	public Object getBackPanelDescriptor() {
		return null;
	}
}
