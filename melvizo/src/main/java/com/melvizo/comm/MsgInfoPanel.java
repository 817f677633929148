/*
 * Shows the IP, hostname, id, order and customer fields of an MSG as a bordered grid of centred
 * labels, with headings above values. The constructor lays the labels out once, and setMSG then
 * only replaces the value texts, so it can be called again whenever the shown message changes.
 */
package com.melvizo.comm;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MsgInfoPanel extends JPanel {
    /**
     * Two rows of five columns with 5-pixel gaps: row one holds the headings, row two the matching
     * values.
     */
    private GridLayout gridLayout1 = new GridLayout(2,5,5,5);
    private JLabel jlblIPLbl = new JLabel(MSGCommStrings.lbl_IP, JLabel.CENTER);
    private JLabel jlblDeviceLbl = new JLabel(MSGCommStrings.lbl_MSG_ID, JLabel.CENTER);
    private JLabel jlblHostnameLbl = new JLabel(MSGCommStrings.lbl_Hostname, JLabel.CENTER);
    private JLabel jlblIP = new JLabel("", JLabel.CENTER);
    private JLabel jlblHostname = new JLabel("", JLabel.CENTER);
    private JLabel jlblDevice = new JLabel("", JLabel.CENTER);
    private JLabel jlblOrderLbl = new JLabel(MSGCommStrings.lbl_Order_ID, JLabel.CENTER);
    private JLabel jlblOrder = new JLabel("", JLabel.CENTER);
    private JLabel jlblCustomerLbl = new JLabel(MSGCommStrings.lbl_Customer_Name, JLabel.CENTER);
    private JLabel jlblCustomer = new JLabel("", JLabel.CENTER);

    public MsgInfoPanel() {
        try {
           jbInit();
        }
        catch(Exception e) {
           e.printStackTrace();
        }
    }

    public void setMSG(MSG msg){
        jlblIP.setText(msg.IP);
        jlblHostname.setText(msg.hostname);
        jlblDevice.setText(msg.id);
        jlblOrder.setText(msg.order);
        jlblCustomer.setText(msg.customer);
    }
    
    /**
     * Add order matters: GridLayout fills row by row, so the first five adds become the heading
     * row and the next five sit directly beneath them in the same column order.
     */
    private void jbInit() throws Exception {
        this.setBorder(BorderFactory.createEtchedBorder());
        this.setLayout(gridLayout1);
        this.add(jlblIPLbl, null);
        this.add(jlblHostnameLbl, null);
        this.add(jlblDeviceLbl, null);
        this.add(jlblOrderLbl, null);
        this.add(jlblCustomerLbl, null);
        this.add(jlblIP, null);
        this.add(jlblHostname, null);
        this.add(jlblDevice, null);
        this.add(jlblOrder, null);
        this.add(jlblCustomer, null);
    }
}
