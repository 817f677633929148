/*
 * Builds the static welcome panel: a bold heading above a single-column stack of text lines,
 * inside a 10-pixel empty border. Nothing changes after construction, and getView returns the
 * finished panel.
 */
package com.melvizo.backuprestore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IntroView {

	private JPanel jpnlView;
	
	public IntroView(){
		initView();
	}
	
	private void initView(){
		jpnlView =  new JPanel(new BorderLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		JPanel jPanel1 = new JPanel();
		JPanel jPanel2 = new JPanel();
		JLabel jLabel1 = new JLabel();
		JLabel jLabel2 = new JLabel();
		JLabel jLabel3 = new JLabel();
		JLabel jLabel4 = new JLabel();
		JLabel jLabel5 = new JLabel();
		JLabel jLabel6 = new JLabel();
		JLabel jLabel7 = new JLabel();
		JLabel jLabel8 = new JLabel();
		JLabel jLabel9 = new JLabel();
		JLabel jLabel10 = new JLabel();
		JLabel jLabel11 = new JLabel();

		jPanel1.setLayout(new BorderLayout());
		jLabel1.setFont(new Font("MS Sans Serif", Font.BOLD, 16));
		jLabel1.setText("Welcome to the Melvizo Backup/Restore!");
		jPanel1.add(jLabel1,BorderLayout.NORTH);
		
		// Zero rows and one column let the grid grow by one equal-height row per added label, so
		// each sentence fragment gets its own line.
		jPanel2.setLayout(new GridLayout(0, 1));
		// jLabel2 has no text and acts as a blank spacer line under the heading; jLabel9 and
		// jLabel11 below do the same.
		jPanel2.add(jLabel2);

		jLabel3.setText("This is an wizard which will guide you through backup or restore");
		jPanel2.add(jLabel3);
		
		// The text is split across several labels because a plain-text JLabel does not wrap, so
		// each label holds one line.
		jLabel4.setText(
		"process. Make sure that you are connected to LMSG over local network ");
		jPanel2.add(jLabel4);

		jLabel5.setText("or with crossower cabel and that LMSG is turned on.");
		jPanel2.add(jLabel5);

		jLabel6.setText("Backup saves all applications with their configurations files,");
		jPanel2.add(jLabel6);

		jLabel7.setText("hardware configuration and first calibration data.");
		jPanel2.add(jLabel7);

		jLabel8.setText("Restore installs all applications and their configuration files.");
		jPanel2.add(jLabel8);
		
		jLabel9.setText("");
		jPanel2.add(jLabel9);
		jPanel2.add(jLabel11);
		
		jLabel10.setText("Press the 'Next' button to continue....");
		jPanel2.add(jLabel10);

		jPanel1.add(jPanel2, BorderLayout.CENTER);
		jpnlView.add(jPanel1,BorderLayout.CENTER);
	}

	public Component getView(){
		return jpnlView;
	}
}
