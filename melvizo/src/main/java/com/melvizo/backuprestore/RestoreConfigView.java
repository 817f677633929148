/*
 * Panel of up to ten checkboxes naming backup parts to restore, below a Change button. The boxes
 * start disabled and become editable only after the password dialog returns the expected password.
 * setFileNames relabels and shows one box per name and hides the rest. storeConfig writes each
 * checked box's label into the given Properties with the value "1".
 */
package com.melvizo.backuprestore;

import com.melvizo.util.PasswordDialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Title: RestoreConfigView  Description: Select files in backup for restore
 */

public class RestoreConfigView  {
    private JPanel jpnlView;

    private JCheckBox[] jcbChecks;

    public RestoreConfigView() {
	initView();
    }

    public Component getView() {
	return jpnlView;
    }

    private void initView() {
	jpnlView = new JPanel(new GridBagLayout());
	jpnlView.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	JButton btnPass = new JButton("Change");
	    // Fixed capacity: names past the tenth are never shown and so cannot be chosen.
	    jcbChecks = new JCheckBox[10];
	JPanel panDesc = new JPanel(new FlowLayout(FlowLayout.LEFT));
	panDesc.add(btnPass);
	jpnlView.add(panDesc, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
						     GridBagConstraints.WEST, GridBagConstraints.NONE,
						     new Insets(0, 0, 10, 0), 0, 0));
	jpnlView.add(new JLabel("Restore:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
								    GridBagConstraints.WEST, GridBagConstraints.NONE,
								    new Insets(0, 5, 5, 0), 0, 0));
	// Checkbox rows start at 2, below the button panel in row 0 and the "Restore:" label in row 1.
	for (int i = 0; i < jcbChecks.length; i++) {
	    jcbChecks[i] = new JCheckBox();
	    jcbChecks[i].setEnabled(false);
	    jpnlView.add(jcbChecks[i], new GridBagConstraints(0, i + 2, 1, 1, 0.0, 0.0,
							      GridBagConstraints.WEST, GridBagConstraints.NONE,
							      new Insets(0, 15, 5, 0), 0, 0));
	}

	// the checkboxes can only be changed after entering the password
	btnPass.addActionListener(new ActionListener() {

	    public void actionPerformed(ActionEvent ae) {
		PasswordDialog dialog = new PasswordDialog();
		dialog.setLocationRelativeTo(jpnlView);
		dialog
		    .setVisible(true);
		// The password is read once setVisible returns; a null result or any other string leaves
		// the boxes disabled.
		String passwd = dialog.getPassword();
		if (passwd != null && (passwd.equals("2204"))) {
		    for(int i=0;i<jcbChecks.length;i++)
			jcbChecks[i].setEnabled(true);
		}
		else return;
	    }
	});
    }

    public void setFileNames(List<String> configFiles, int preSel) {
	for (int i = 0; i < configFiles.size() && i < jcbChecks.length; i++) {
	    jcbChecks[i].setText(configFiles.get(i));
	    // Entries before preSel (calibration and hardware) start unchecked and all later ones
	    // checked. With preSel 2 and five names, boxes 0 and 1 are clear and boxes 2 to 4 are
	    // checked.
	    jcbChecks[i].setSelected(i >= preSel);
	    jcbChecks[i].setVisible(true);
	}
	// With ten or more names this loop does nothing; hidden boxes are also cleared so storeConfig
	// skips them.
	for (int i = configFiles.size(); i < jcbChecks.length; i++) {
	    jcbChecks[i].setVisible(false);
	    jcbChecks[i].setSelected(false);
	}
    }

    public void storeConfig(Properties prop) {
	for (int i = 0; i < jcbChecks.length; i++) {
	    // Hidden boxes are unselected, so only visible checked labels become keys.
	    if (jcbChecks[i].isSelected())
		prop.put(jcbChecks[i].getText(), "1");
	}
    }
}
