/*
 * Shows a modal list of device names and returns the one the user picks. The constructor builds
 * the layout, then fills the list from the given items in order. getSelectedDevice shows the
 * dialog, which blocks until a button hides it, then returns the stored name. OK is enabled only
 * while a row is selected, and Cancel stores null.
 */
package com.melvizo.comm;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeviceSelectDialog extends JDialog implements ActionListener {
    private JPanel panel1 = new JPanel(new BorderLayout());
    private JList<String> jlstDev = new JList<String>();
    private JScrollPane jscpList = new JScrollPane(jlstDev);
    private JPanel jpnlButton = new JPanel();
    private JButton jbtnOK = new JButton(MSGCommStrings.btn_OK);
    private JButton jbtnCancel = new JButton(MSGCommStrings.btn_Cancel);

    /**
     * Set by actionPerformed just before the dialog hides; null after Cancel.
     */
    private String devName;

    public DeviceSelectDialog(Dialog parent, List<String> items) {
        super(parent, "Select device", true);
        init();
        pack();
        setLocationRelativeTo(parent);
        DefaultListModel<String> dlm = new DefaultListModel<String>();
        for (int i = 0; i < items.size(); i++)
            dlm.addElement(items.get(i));
        jlstDev.setModel(dlm);
    }

    public String getSelectedDevice() {
        // The dialog is modal, so this call blocks until actionPerformed hides it; only then is
        // devName read.
        this.setVisible(true);
        return devName;
    }

    public void actionPerformed(ActionEvent e) {
        // Any event whose source is not OK, here Cancel, clears devName.
        if (e.getSource() == jbtnOK)
            if (jlstDev.getSelectedIndex() == -1) {
                JOptionPane.showMessageDialog(this, "You must select device.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            } else
                devName = jlstDev.getSelectedValue();
        else
            devName = null;
        this.setVisible(false);
    }

    private void init() {
        jbtnOK.addActionListener(this);
        // Starts disabled because the list has no selection yet; the listener below toggles it.
        jbtnOK.setEnabled(false);
        jbtnCancel.addActionListener(this);
        getContentPane().add(panel1);
        panel1.add(jscpList, BorderLayout.CENTER);
        panel1.add(jpnlButton, BorderLayout.SOUTH);
        jpnlButton.add(jbtnOK, null);
        jpnlButton.add(jbtnCancel, null);
        jlstDev.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                jbtnOK.setEnabled(jlstDev.getSelectedIndex() != -1);
            }
        });
    }
}
