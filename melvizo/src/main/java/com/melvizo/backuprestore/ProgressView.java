package com.melvizo.backuprestore;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressView {

	private JPanel jpnlView;

	private String action;

	private JLabel jlblFname;
	private JLabel jlblDir;
	private JLabel jlblInfo;
	private JProgressBar jpbProgress;
	private JLabel jlblStatus;

	public ProgressView(String action) {
		this.action = action;
		initView();
	}

	/**
	 * set the view liek attribute values, layout, margins...
	 *
	 */
	private void initView() {
		jpnlView = new JPanel(new GridBagLayout());
		jpnlView.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// create componnents
		jlblStatus = new JLabel("Connecting...");
		jpbProgress = new JProgressBar(0, 100);
		jpbProgress.setStringPainted(true);
		jlblFname = new JLabel();
		jlblDir = new JLabel();
		jlblInfo = new JLabel();
		// lay
		jpnlView.add(new JLabel(action), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 10, 0), 0, 0));
		jpnlView.add(jpbProgress, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
		jpnlView.add(jlblStatus, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jpnlView.add(jlblFname, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jpnlView.add(jlblDir, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jpnlView.add(jlblInfo, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	}

	/**
	 * get the panel which contains the view components
	 * @return the panel which contains the view components
	 */
	public Component getView() {
		return jpnlView;
	}

	/**
	 * set the status which describes current action
	 * @param status
	 */
	public void setStatus(String status) {
		jlblStatus.setText(status);
	}

	/**
	 * sets current file name
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		jlblFname.setText(fileName);
	}

	/**
	 * sets current folder name
	 * @param folderName
	 */
	public void setFolderName(String folderName) {
		jlblDir.setText("in " + folderName);
	}

	/**
	 * sets some information if needed
	 * @param info
	 */
	public void setInfo(String info) {
		jlblInfo.setText(info);
	}

	/**
	 * sets the progress value of progress bar
	 * @param value
	 */
	public void setProgressValue(int value) {
		jpbProgress.setValue(value);
	}

	/**
	 * sets indeterminate state of progress bar
	 * @param indeterminate
	 */
	public void setIndeterminate(boolean indeterminate) {
		jpbProgress.setIndeterminate(indeterminate);
	}
}
