/*
 * Builds the fixed intro page of the system update wizard: a bold title above a single column of
 * text lines, inside a 10-pixel empty margin. The panel is built once in the constructor, and
 * getView returns that same panel on each call.
 */
package com.melvizo.backuprestore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SysUpdateIntroView 
{
	private JPanel jpnlView;
	
	public SysUpdateIntroView() 
	{
		initView();
	}
	
	private void initView()
	{
		jpnlView= new JPanel(new BorderLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
	    // Inner panel holding the title in its north area and the text column in its center.
	    JPanel jpnlTextView = new JPanel();
	    JPanel jPanel1 = new JPanel();
	    JLabel jlblTitle = new JLabel();
	    JLabel jLabel2 = new JLabel();
	    JLabel jLabel3 = new JLabel();
	    JLabel jLabel1 = new JLabel();
	    JLabel jLabel4 = new JLabel();
	    JLabel jLabel5 = new JLabel();
	    JLabel jLabel6 = new JLabel();
	    JLabel jLabel7 = new JLabel();
	    JLabel jLabel8 = new JLabel();
	    JLabel jLabel9 = new JLabel();
	    JLabel jLabel10 = new JLabel();
	    jpnlTextView.setLayout(new BorderLayout());
	    jlblTitle.setFont(new java.awt.Font("MS Sans Serif", java.awt.Font.BOLD, 16));
	    jlblTitle.setText("Melvizo System Update");
	    jpnlTextView.add(jlblTitle, java.awt.BorderLayout.NORTH);

	    // Zero rows and one column: the grid adds a row per label, and every row gets the same
	    // height.
	    jPanel1.setLayout(new GridLayout(0, 1));
	    // Labels with no text, or an empty text, act as blank spacer lines, one above the text and
	    // several before the final prompt.
	    jPanel1.add(jLabel2);
	    jLabel3.setText(
	      "This is a wizard which will guide you through system update process.");
	    jPanel1.add(jLabel3);
	    jLabel1.setText(
	      "Make sure that you are connected to LMSG over local network ");
	    jPanel1.add(jLabel1);
	    jLabel4.setText("or with crossower cabel and that LMSG is turned on.");
	    jPanel1.add(jLabel4);
	    jLabel5.setText("");
	    jPanel1.add(jLabel5);
	    jLabel6.setText("");
	    jPanel1.add(jLabel6);
	    jLabel7.setText("");
	    jPanel1.add(jLabel7);
	    jLabel8.setText("");
	    jPanel1.add(jLabel8);
	    jPanel1.add(jLabel9);
	    jLabel10.setText("Press 'Next' to continue....");
	    jPanel1.add(jLabel10);
	    jpnlTextView.add(jPanel1, java.awt.BorderLayout.CENTER);

		// Centered in the outer panel so it fills the space inside the margin.
		jpnlView.add(jpnlTextView,BorderLayout.CENTER);
	}
	
	/**
	 * 
	 * @return main view of WizardPanelDescriptor
	 */
	public Component getView()
	{
		return jpnlView;
	}
}
