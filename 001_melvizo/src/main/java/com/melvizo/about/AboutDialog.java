package com.melvizo.about;

import com.melvizo.gui.CloseOnEscapeAction;
import com.melvizo.util.INIHandler;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AboutDialog extends JDialog implements ActionListener {
	private static String customer = " ";
	private static String orderID = " ";
	private static String serial = " ";
	private static String contact = " ";
	private JPanel panel1 = new JPanel(new GridBagLayout());
	private JPanel iconPanel = new JPanel(new GridBagLayout());
	private JPanel stringPanel = new JPanel(new GridBagLayout());
	private JPanel buttonPanel = new JPanel();
	private JButton moreButton = new JButton();
	private JButton systemInfoButton = new JButton();
	private JButton okButton = new JButton();
	private MoreDialog moreDialog;
	private SystemDialog systemDialog;
	private ImageIcon logoIcon = new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/MelvizoLogo.gif"));
	private JLabel iconLabel = new JLabel();
	private JLabel logoLabel = new JLabel();
	private JLabel appNameLabel = new JLabel();
	private JLabel versionLabel = new JLabel();
	private JLabel serialHeader = new JLabel();
	private JLabel serialLabel = new JLabel();
	private JLabel orderIdHeader = new JLabel();
	private JLabel orderIdLabel = new JLabel();
	private JLabel contactHeader = new JLabel();
	private JLabel contactLabel = new JLabel("info@company.example");
	private FlowLayout flowLayout1 = new FlowLayout();
	private JLabel customerHeader = new JLabel();
	private JLabel customerLabel = new JLabel();

	public AboutDialog(Frame frame, boolean modal) {
		super(frame,AboutStrings.lbl_About, modal);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		INIHandler aboutINI = new INIHandler();
		try{
			InputStream is =getClass().getClassLoader().getResourceAsStream("com/melvizo/about/about.ini");
			aboutINI.loadProperties(is);
			is.close();
			Hashtable loadPathHash = aboutINI.getProperties("BASIC");
			Enumeration keys = loadPathHash.keys();
			while (keys.hasMoreElements()){
				String kljuc = (String)keys.nextElement();
				String vrijednost = (String)loadPathHash.get(kljuc);
				if(kljuc.equalsIgnoreCase("contact")){
					contactLabel.setText(vrijednost);
					continue;
				}
				if(kljuc.equalsIgnoreCase("serialNumber")){
					serialLabel.setText(vrijednost);
					continue;
				}
				if(kljuc.equalsIgnoreCase("customer")){
					customerLabel.setText(vrijednost);
					continue;
				}
				if(kljuc.equalsIgnoreCase("orderID")){
					orderIdLabel.setText(vrijednost);
				}

			}
		}catch(Exception e1){}
		// Fall back to the statically set values where about.ini gave nothing
		if (customerLabel.getText().length()<=1)customerLabel.setText(customer);
		if (serialLabel.getText().length()<=1)serialLabel.setText(serial);
		if (orderIdLabel.getText().length()<=1)orderIdLabel.setText(orderID);
		if (contactLabel.getText().length()<=1)contactLabel.setText(contact);
		if (contactLabel.getText().length()<=1)contactLabel.setText("info@company.example");
		this.pack();
		this.setResizable(false);
		new CloseOnEscapeAction(this);
	}
	public static void setCustomerStatic(String customerName){
		customer = customerName;
	}
	public static void setOrderIdStatic(String order){
		orderID = order;
	}
	public static void setSerialStatic(String serialId){
		serial = serialId;
	}
	public static void setContactStatic(String cont){
		contact = cont;
	}
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source.equals(moreButton)) {
			moreDialog = new MoreDialog ((Frame)
					SwingUtilities.windowForComponent(this),
					true);
			moreDialog.setLocationRelativeTo(this);
			moreDialog.setVisible(true);
		} else if (source.equals(okButton)) {
			this.setVisible(false);
		} else if (source.equals(systemInfoButton)) {
			if (systemDialog == null)
				systemDialog = new SystemDialog ((Frame)
						SwingUtilities.windowForComponent(this),
						true);
			systemDialog.setLocationRelativeTo(this);
			systemDialog.setVisible(true);
		}
	}


	private void jbInit() throws Exception {
		moreButton.addActionListener(this);
		okButton.addActionListener(this);
		systemInfoButton.addActionListener(this);
		setSize(new Dimension(364, 310));
		buttonPanel.setLayout(flowLayout1);
		moreButton.setPreferredSize(new Dimension(110, 25));
		moreButton.setText(AboutStrings.lbl_More_About);
		systemInfoButton.setPreferredSize(new Dimension(110, 25));
		systemInfoButton.setText(AboutStrings.lbl_System_Info);
		okButton.setPreferredSize(new Dimension(110, 25));
		okButton.setSelected(true);
		okButton.setText(AboutStrings.btn_OK);
		systemInfoButton.setText(AboutStrings.lbl_System_Info);
		serialHeader.setText(AboutStrings.lbl_serialHeader);
		orderIdHeader.setText(AboutStrings.lbl_orderIdHeader);
		contactHeader.setText(AboutStrings.lbl_contactHeader);
		customerHeader.setText(AboutStrings.lbl_customerHeader);
		versionLabel.setText(" ");
		Font highlightFont = new Font("Monospaced",Font.BOLD,12);
		serialLabel.setFont(highlightFont);
		serialLabel.setText(" ");
		orderIdLabel.setFont(highlightFont);
		orderIdLabel.setText(" ");
		customerLabel.setFont(highlightFont);
		customerLabel.setText(" ");
		contactLabel.setFont(highlightFont);
		contactLabel.setText(" ");

		appNameLabel.setText(" ");
		this.stringPanel.add(versionLabel,          new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(22, 22, 0, 79), 0, 0));
		this.stringPanel.add(serialHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 22, 0, 34), 0, 0));
		this.stringPanel.add(serialLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
		this.stringPanel.add(orderIdHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 22, 0, 57), 0, 0));
		this.stringPanel.add(orderIdLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
		this.stringPanel.add(customerHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 22, 0, 53), 0, 0));
		this.stringPanel.add(customerLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
		this.stringPanel.add(contactLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
		this.stringPanel.add(contactHeader, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(23, 22, 4, 61), 0, 0));
		this.stringPanel.add(appNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 22, 0, 79), 0, 0));
		this.panel1.add(iconPanel,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 7, 7, 7), 0, 0));
		this.panel1.add(buttonPanel,   new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 1));
		this.getContentPane().add(panel1);
		buttonPanel.add(moreButton, null);
		buttonPanel.add(okButton, null);
		buttonPanel.add(systemInfoButton, null);
		this.panel1.add(stringPanel,   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 10, 0), 0, 0));
		this.iconPanel.add(iconLabel,      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.5
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 4, 0, 7), 0, 0));
		this.iconPanel.add(logoLabel,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.1
				,GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(7, 4, 3, 7), 0, 0));
		this.logoLabel.setIcon(logoIcon);
		this.getRootPane().setDefaultButton(okButton);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				okButton.requestFocus();
			}
		});
	}

	public void setAppIcon(Icon appIcon) {
		iconLabel.setText("");
		if (appIcon != null) {
			iconLabel.setIcon(appIcon);
			this.pack();
		}
	}

	public void setAppNameLabel(String appNameText) {
		if(appNameText.equals("")){
			appNameLabel.setText(" ");
			return;
		}
		Font tempFont = appNameLabel.getFont().deriveFont(Font.BOLD);
		appNameLabel.setFont(tempFont);
		appNameLabel.setText(appNameText);
	}

	public void setVersionLabel(String versionText) {
		if(versionText.equals("")){
			versionLabel.setText(" ");
			return;
		}
		versionLabel.setText(AboutStrings.lbl_Version+" "+versionText);
	}

	public void setSerialLabel(String serialText) {
		if(serialText.equals("")){
			serialLabel.setText(" ");
			return;
		}
		serialLabel.setText(serialText);
	}

	public void setOrderText(String orderText) {
		if(orderText.equals("")){
			orderIdLabel.setText(" ");
			return;
		}
		orderIdLabel.setText(orderText);
	}

	public void setCustomerText(String customerText) {
		if(customerText.equals("")){
			customerLabel.setText(" ");
			return;
		}
		customerLabel.setText(customerText);
	}

	public void setContactText(String contactText) {
		contactLabel.setText(contactText);
	}

	public void setInfo(ImageIcon logo ,String appLabel,String versionText,String serialText,String orderLabel, String customerText,String contactText){
		setAppIcon(logo);
		setAppNameLabel(appLabel);
		setVersionLabel(versionText);
		if (serialText.length()!=0)setSerialLabel(serialText);
		if (orderLabel.length()!=0)setOrderText(orderLabel);
		if (customerText.length()!=0)setCustomerText(customerText);
		if (contactText.length()!=0)setContactText(contactText);
	}

}
