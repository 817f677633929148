package com.melvizo.backuprestore;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FileSelectView {

	private JPanel jpnlView;


	private JLabel jlblMessage;
	private JTextField jtfFile;
	private JButton jbtnBrowse;

	
	public FileSelectView(){
		initView();
	}

	/**
	 * create and intialize view components
	 *
	 */
	private void initView(){
		jpnlView = new JPanel(new GridBagLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		// create componens and layouts
		jlblMessage = new JLabel("Select file");
		jtfFile = new JTextField();
		jbtnBrowse = new JButton();

		// lay the view out
		jpnlView.add(jlblMessage, new GridBagConstraints(0,0,1,1,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new Insets(0,0,5,0),0,0));
		jpnlView.add(jtfFile, new GridBagConstraints(0,1,1,1,1,0.0,
				GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
				new Insets(0,0,0,5),0,0));
		jpnlView.add(jbtnBrowse, new GridBagConstraints(1,1,1,0,0.0,0.0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,
				new Insets(0,0,0,0),0,0));
	}
	

	/**
	 * get the panel to build dialog for user interaction. The panel is
	 * derived from JPanel.
	 * @return the panel to build dialog for user interaction
	 */
	public Component getView(){
		return jpnlView;
	}
	
	/**
	 * set the action for browse button
	 * @param action
	 */
	public void setBrowseAction(Action action){
		jbtnBrowse.setAction(action);
	}
	
	/**
	 * set the file name
	 * @param fileName
	 */
	public void setFileName(String fileName){
		jtfFile.setText(fileName);
	}
	
	/**
	 * sets the label's message
	 * @param msg
	 */
	public void setMessage(String msg){
		jlblMessage.setText(msg);
	}
}
