/*
 * A modal Swing dialog that edits network settings held in one semicolon-separated string, with a
 * Settings tab for hostname and DNS and three card tabs, each built by the inner CardView. setData
 * splits a string into the widgets. OK runs buildData, which rebuilds the string in the same
 * 23-field order, and getData returns it. Cancel only hides the dialog, so getData keeps the last
 * built string, or null if OK was never pressed. The isMsm flag passed at construction decides
 * which card types every combo box offers.
 */
package com.melvizo.update;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class NetworkDialog extends JDialog implements ActionListener{
    private JPanel jpnlMain = new JPanel(new BorderLayout());
    private JPanel jpnlCenter = new JPanel(new BorderLayout());
    private JPanel jpnlButtons = new JPanel();
    private JButton jbtnOK = new JButton();
    private JButton jbtnCancel = new JButton();
    private JTabbedPane jtbpPanels = new JTabbedPane();
    /**
     * Result of the last OK press; stays null until buildData first runs, and Cancel leaves it
     * unchanged.
     */
    private String data;

    private JPanel jpnlBase = new JPanel(new GridBagLayout());
    private JLabel jlblHostname = new JLabel();
    private JTextField jtfHostname = new JTextField(15);
    private JLabel jlblDNS = new JLabel();
    private JTextField jtfDNS = new JTextField(15);

    /**
     * Tab views for cards 1 to 3, filled by jbInit; index 0 is built with first=true so its combo
     * box has no blank entry.
     */
    private CardView cardView[] = new CardView[3];
    private boolean isMsm;

    public NetworkDialog(Frame parent, boolean isMsm) {
        super(parent, "Network", true);
        // Must be assigned before jbInit, because each CardView constructor reads isMsm to fill
        // its card type list.
        this.isMsm = isMsm;
        // A failure inside jbInit is printed and swallowed, so the constructor still returns a
        // dialog even if it was only partly built.
        try {
            jbInit();
            pack();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * OK stores the edited settings before hiding; since the dialog is modal, hiding it returns
     * control to the code that showed it.
     */
    public void actionPerformed (ActionEvent e) {
        if (e.getSource() == jbtnOK) {
            buildData();
            setVisible(false);
        } else if(e.getSource() == jbtnCancel)
            setVisible(false);
    }

    /**
     * Fields are read in the order buildData writes them; if a token is missing or unparsable, the
     * outer catch stops parsing and every later widget keeps its previous value.
     */
    public void setData(String d) {
        // pad empty fields so the tokenizer keeps their positions
        if(d.startsWith(";"))
            d = " "+d;
        // StringTokenizer skips empty tokens, so an empty field would shift every later one. The
        // loop is needed because one replaceAll pass misses overlapping pairs: ';;;' becomes ';
        // ;;' and only a second pass gives '; ; ;'.
        while(d.indexOf(";;") != -1)
            d = d.replaceAll(";;", "; ;");
        StringTokenizer st = new StringTokenizer(d, ";");
        try {
            // Hostname and the DHCP flags are not trimmed, so a padded blank DHCP field is ' ' and
            // reads as unchecked.
            jtfHostname.setText(st.nextToken());
            cardView[0].jcbDhcp.setSelected(st.nextToken().equals("1"));
            cardView[0].jtfIP.setText(st.nextToken().trim());
            cardView[0].jtfMask.setText(st.nextToken().trim());
            cardView[0].jtfGate.setText(st.nextToken().trim());
            // Cards 2 and 3 store the raw combo index, where 0 is the blank entry, so an empty
            // field selects the blank.
            String type = st.nextToken().trim();
            if(type.length() == 0) {
                cardView[1].jcbType.setSelectedIndex(0);
            } else {
                try {
                    cardView[1].jcbType.setSelectedIndex(Integer.parseInt(type));
                } catch(IllegalArgumentException e) {
                    cardView[1].jcbType.setSelectedIndex(0);
                }
            }
            cardView[1].jtfBaddr.setText(st.nextToken().trim());
            cardView[1].jtfIrq.setText(st.nextToken().trim());
            cardView[1].jcbDhcp.setSelected(st.nextToken().equals("1"));
            cardView[1].jtfIP.setText(st.nextToken().trim());
            cardView[1].jtfMask.setText(st.nextToken().trim());
            cardView[1].jtfGate.setText(st.nextToken().trim());

            // The second half of the string returns to the Settings tab, then card 1's type, base
            // address and IRQ, then all of card 3.
            jtfDNS.setText(st.nextToken().trim());
            // Card 1 has no blank entry and its type is stored one-based, so '1' selects index 0;
            // a blank field here reaches parseInt as ' ', throws and ends parsing.
            cardView[0].jcbType.setSelectedIndex(Integer.parseInt(st.nextToken())-1);
            cardView[0].jtfBaddr.setText(st.nextToken().trim());
            cardView[0].jtfIrq.setText(st.nextToken().trim());
            type = st.nextToken().trim();
            // Unlike card 2, a bad value here is not caught locally, so it ends parsing with card
            // 3's remaining fields untouched.
            if(type.equals(""))
                cardView[2].jcbType.setSelectedIndex(0);
            else
                cardView[2].jcbType.setSelectedIndex(Integer.parseInt(type));
            cardView[2].jtfBaddr.setText(st.nextToken().trim());
            cardView[2].jtfIrq.setText(st.nextToken().trim());
            cardView[2].jcbDhcp.setSelected(st.nextToken().equals("1"));
            cardView[2].jtfIP.setText(st.nextToken().trim());
            cardView[2].jtfMask.setText(st.nextToken().trim());
            cardView[2].jtfGate.setText(st.nextToken().trim());
        } catch(Exception e) {
        }
    }

    public String getData() {
        return data;
    }

    /**
     * Writes the same 23 fields in the order setData reads them, each followed by ';', so the
     * string always ends with a separator and blank fields appear as nothing between separators.
     * Example: hostname 'box' with card 1 DHCP on and its IP empty starts 'box;1;;'.
     */
    private void buildData() {
        StringBuffer d = new StringBuffer();
        d.append(jtfHostname.getText().trim());
        d.append(';');
        d.append(cardView[0].jcbDhcp.isSelected() ? "1" : "0");
        d.append(';');
        d.append(cardView[0].jtfIP.getText().trim());
        d.append(';');
        d.append(cardView[0].jtfMask.getText().trim());
        d.append(';');
        d.append(cardView[0].jtfGate.getText().trim());
        d.append(';');

        // Cards 2 and 3 write the raw index, where 0 means blank; setData reads it back unchanged.
        d.append(cardView[1].jcbType.getSelectedIndex());
        d.append(';');
        d.append(cardView[1].jtfBaddr.getText().trim());
        d.append(';');
        d.append(cardView[1].jtfIrq.getText().trim());
        d.append(';');
        d.append(cardView[1].jcbDhcp.isSelected() ? "1" : "0");
        d.append(';');
        d.append(cardView[1].jtfIP.getText().trim());
        d.append(';');
        d.append(cardView[1].jtfMask.getText().trim());
        d.append(';');
        d.append(cardView[1].jtfGate.getText().trim());
        d.append(';');

        d.append(jtfDNS.getText().trim());
        d.append(';');
        // One-based to match the minus one in setData: card 1's first type is written as 1.
        d.append(cardView[0].jcbType.getSelectedIndex()+1);
        d.append(';');
        d.append(cardView[0].jtfBaddr.getText().trim());
        d.append(';');
        d.append(cardView[0].jtfIrq.getText().trim());
        d.append(';');
        d.append(cardView[2].jcbType.getSelectedIndex());
        d.append(';');
        d.append(cardView[2].jtfBaddr.getText().trim());
        d.append(';');
        d.append(cardView[2].jtfIrq.getText().trim());
        d.append(';');
        d.append(cardView[2].jcbDhcp.isSelected() ? "1" : "0");
        d.append(';');
        d.append(cardView[2].jtfIP.getText().trim());
        d.append(';');
        d.append(cardView[2].jtfMask.getText().trim());
        d.append(';');
        d.append(cardView[2].jtfGate.getText().trim());
        d.append(';');

        data = d.toString();
    }

    /**
     * Wires both buttons to this dialog's actionPerformed and builds the tabs; the card views are
     * created last, and setData and buildData both need all three to exist.
     */
    private void jbInit() throws Exception {
        jbtnOK.setText("OK");
        jbtnOK.addActionListener(this);
        jbtnCancel.setText("Cancel");
        jbtnCancel.addActionListener(this);
        jlblHostname.setText("Hostname");
        jlblDNS.setText("DNS");

        getContentPane().add(jpnlMain);
        jpnlMain.add(jpnlCenter, BorderLayout.CENTER);
        jpnlMain.add(jpnlButtons, BorderLayout.SOUTH);
        jpnlButtons.add(jbtnOK, null);
        jpnlButtons.add(jbtnCancel, null);
        jpnlCenter.add(jtbpPanels, BorderLayout.CENTER);
        jtbpPanels.add(jpnlBase, "Settings");
        // Labels sit right-aligned in column 0 and fields in column 1 of a two-row grid.
        jpnlBase.add(jlblHostname, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(10,10,5,5),0,0));
        jpnlBase.add(jtfHostname, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(10,0,5,10),0,0));
        jpnlBase.add(jlblDNS, new GridBagConstraints(0,1,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,10,10,5),0,0));
        jpnlBase.add(jtfDNS, new GridBagConstraints(1,1,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,0,5,0),0,0));

        // Only card 1 is built with first=true.
        cardView[0] = new CardView(true);
        jtbpPanels.addTab("Card 1", cardView[0].jpnlView);
        cardView[1] = new CardView(false);
        jtbpPanels.addTab("Card 2", cardView[1].jpnlView);
        cardView[2] = new CardView(false);
        jtbpPanels.addTab("Card 3", cardView[2].jpnlView);
    }

    /**
     * Holds one card tab's widgets; the dialog reads and writes these fields directly from setData
     * and buildData.
     */
    class CardView {
        JPanel jpnlView = new JPanel(new GridBagLayout());
        JComboBox<String> jcbType = new JComboBox<String>();
        JTextField jtfBaddr = new JTextField(4);
        JTextField jtfIrq = new JTextField(4);
        JTextField jtfIP = new JTextField(10);
        JTextField jtfMask = new JTextField(10);
        JTextField jtfGate = new JTextField(10);
        JCheckBox jcbDhcp = new JCheckBox("Enable DHCP");
        /**
         * True for card 1: its list has no blank entry and it gets no listeners, so enableCard
         * never runs for it and its fields stay enabled.
         */
        boolean first;

        CardView(boolean first) {
            this.first = first;

            jpnlView.setBorder(BorderFactory.createEmptyBorder(10,20,10,20));

            // Row counter: each label and field pair takes one row, and the DHCP check box spans
            // both columns on its own row.
            int i=0;
            jpnlView.add(new JLabel("Card Type"), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));
            jpnlView.add(jcbType, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,5,0),0,0));
            jpnlView.add(new JLabel("Base addr."), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(jtfBaddr, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,0,5,0),0,0));
            jpnlView.add(new JLabel("IRQ"), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(jtfIrq, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,0,5,0),0,0));
            jpnlView.add(jcbDhcp, new GridBagConstraints(0,i++,2,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(new JLabel("IP"), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(jtfIP, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
            jpnlView.add(new JLabel("Netmask"), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(jtfMask, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
            jpnlView.add(new JLabel("Gateway"), new GridBagConstraints(0,i,1,1,0,0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(5,0,5,5),0,0));
            jpnlView.add(jtfGate, new GridBagConstraints(1,i++,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

            // Index 0 of cards 2 and 3 is a blank entry meaning no card, which shifts every real
            // type up by one.
            if(!first)
                jcbType.addItem("");
            if(isMsm)
                jcbType.addItem("Autodetect");
            else {
                jcbType.addItem("Intel 82559");
                jcbType.addItem("Realtek 8019AS");
                jcbType.addItem("Crystal CS9800");
                jcbType.addItem("Davicom 910X");
            }
            if(!first) {
                // Selecting the blank entry disables the DHCP box and the address fields; any real
                // type enables them.
                jcbType.addActionListener( new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if(jcbType.getSelectedItem().equals(""))
                            enableCard(false);
                        else
                            enableCard(true);
                    }
                });
                // Re-applies enabling whenever DHCP is toggled, including when setData sets the
                // box.
                jcbDhcp.addItemListener( new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        enableCard(true);
                    }
                });
                // Starts disabled to match the blank entry, which the combo box selects when it is
                // the first item added.
                enableCard(false);
            }
        }

        /**
         * Base address and IRQ are disabled only when the first real card type is chosen (index 0
         * on card 1, index 1 on the others), whatever ena is. IP, netmask and gateway are enabled
         * only when ena is true and DHCP is unchecked; for example, ena true with DHCP checked
         * leaves the DHCP box enabled and those three fields disabled.
         */
        void enableCard(boolean ena) {
            if(jcbType.getSelectedIndex() == (first ? 0 : 1)) {
                jtfBaddr.setEnabled(false);
                jtfIrq.setEnabled(false);
            } else {
                jtfBaddr.setEnabled(true);
                jtfIrq.setEnabled(true);
            }
            jcbDhcp.setEnabled(ena);
            ena = jcbDhcp.isSelected() ? false : ena;
            jtfIP.setEnabled(ena);
            jtfMask.setEnabled(ena);
            jtfGate.setEnabled(ena);
        }
    }
}
