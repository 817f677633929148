/*
 * Builds a Swing panel with a status label on top, a scrollable table in the middle and a checkbox
 * below. Callers fill the table, change the label text and listen for checkbox toggles through the
 * public methods. The panel is complete once the constructor returns.
 */
package com.melvizo.backuprestore;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class MSGSelectView {

	private JPanel jpnlView;
	
	private JTable jtblMSG;
	private JScrollPane jspTable;
	private JLabel jlblTitle;
	private JCheckBox jcbManualIP;
	
	public MSGSelectView(){
		jtblMSG = new JTable();
		jspTable = new JScrollPane(jtblMSG);
		jlblTitle = new JLabel("Searching for LMSG...");
		jcbManualIP = new JCheckBox("Specify IP address manualy");
		// Runs last because layout adds the widgets created above.
		initView();
	}
	
	private void initView(){
		jpnlView = new JPanel(new BorderLayout(5,5));
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		
		jpnlView.add(jlblTitle, BorderLayout.NORTH);
		jpnlView.add(jspTable, BorderLayout.CENTER);
		jpnlView.add(jcbManualIP, BorderLayout.SOUTH);
		
		
		// Sized on the scroll pane, so the table scrolls past 400 by 200 pixels.
		jspTable.setPreferredSize(new Dimension(400,200));
	}
	
	public Component getView(){
		return jpnlView;
	}
	
	/**
	 * The table starts with no model data; callers must supply it.
	 */
	public JTable getTable(){
		return jtblMSG;
	}
	
	public boolean isManualIP(){
		return jcbManualIP.isSelected();
	}
	
	public void setTitle(String title){
		jlblTitle.setText(title);
	}
	
	/**
	 * The listener fires on both checking and unchecking.
	 */
	public void addManualIPChangeListener(ItemListener l){
		jcbManualIP.addItemListener(l);
	}
}
