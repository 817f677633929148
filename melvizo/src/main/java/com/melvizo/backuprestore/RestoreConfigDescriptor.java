/*
 * Wizard step that lists what the chosen backup contains and records which parts to restore. On
 * display it lists the names in Global.file, maps calibration and hardware files to fixed entries
 * and each .tgz archive to an application name, then passes them to the view. On leaving, the
 * checked names are stored in Global.configProperties.
 */
package com.melvizo.backuprestore;

import com.melvizo.update.StaticUtils;
import com.melvizo.wizard.WizardPanelDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RestoreConfigDescriptor extends WizardPanelDescriptor {
	public final static String IDENTIFIER = "RESTORE_CONFIG_PANEL";
	private RestoreConfigView view;
	
	public RestoreConfigDescriptor(){
		view = new RestoreConfigView();
		setPanelComponent(view.getView());
		setPanelDescriptorIdentifier(IDENTIFIER);
	}

	public Object getNextPanelDescriptor() {
		return RestoreDescriptor.IDENTIFIER;
	}
	public Object getBackPanelDescriptor() {
		return MSGSelectDescriptor.IDENTIFIER;
	}
	
	public void aboutToDisplayPanel(){
		List files = StaticUtils.listFiles(Global.file);
		int numFiles = 0;
		// A null listing is treated as an empty backup, so every checkbox ends up hidden.
		if(files!=null)
			numFiles = files.size();
		else
			files = new ArrayList();
		List configFiles = new ArrayList();
		int preSel=0;
		
		if(files.contains("caldata.bin")||files.contains("caldata.ini")){
			preSel++;
			configFiles.add("FirstCalibration");
		}
		if(files.contains("hardware.ini")){
			preSel++;
			configFiles.add("HWConfiguration");
		}
		
		// application archives are named <prefix>_<name>.tgz
		for(int i=0; i<files.size();i++){
			String temp = (String)files.get(i);
			if(temp.endsWith(".tgz"))
				configFiles.add(temp.substring(temp.indexOf('_')+1,temp.lastIndexOf('.')));
		}
		// preSel counts the fixed entries, 0 to 2, at the front of the list, which the view
		// selects differently from application entries.
		view.setFileNames(configFiles,preSel);
		
	}
	
	public void aboutToHidePanel(){
		Properties prop = new Properties();
		view.storeConfig(prop);
		Global.configProperties = prop;
	}
}
