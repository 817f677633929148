/*
 * Builds the About dialog, which shows the application's name, version, serial number, order ID,
 * customer and contact, with buttons that open two further dialogs. The constructor first lays out
 * the components in jbInit and then fills the four licence labels from the BASIC section of a
 * bundled about.ini. Any label the ini leaves blank falls back to the values given earlier through
 * the static setters, and the window is then packed. Callers can overwrite labels afterwards
 * through setInfo or the single setters. A label text of one space serves as the "no value"
 * placeholder throughout.
 */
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

/**
 * The dialog is the action listener for its own three buttons, and actionPerformed tells them
 * apart by the event source.
 */
public class AboutDialog extends JDialog implements ActionListener {
public AboutDialog(Frame frame, boolean modal) {
	super(frame, AboutStrings.lbl_About, modal);
	// jbInit must run before the ini is read because it resets the four value labels to " "; in
	// the other order the loaded values would be overwritten.
	try {
		jbInit();
	} catch(Exception e) {
		e.printStackTrace();
	}
	INIHandler ini = new INIHandler();
	// Any exception while reading or parsing the ini ends this block quietly, so every label not
	// yet filled keeps its placeholder and the fallbacks below take over.
	try {
		InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("com/melvizo/about/about.ini");
		ini.loadProperties(inputStream);
		inputStream.close();
		Hashtable<String, String> props = ini.getProperties("BASIC");
		Enumeration<String> enumList = props.keys();
		// Keys are matched ignoring case, so "SerialNumber" and "serialnumber" both fill
		// serialLabel, and keys outside the four names are ignored.
		while(enumList.hasMoreElements()) {
			String key = enumList.nextElement();
			String value = props.get(key);
			if(key.equalsIgnoreCase("contact")) {
				contactLabel.setText(value);
			}
			else if(key.equalsIgnoreCase("serialNumber")) {
				serialLabel.setText(value);
			}
			else if(key.equalsIgnoreCase("customer")) {
				customerLabel.setText(value);
			}
			else if(key.equalsIgnoreCase("orderID")) {
				orderIdLabel.setText(value);
			}
		}
	} catch(Exception e) {}
	
	// fall back to the statically set values when the ini file gave nothing
	if(customerLabel.getText().length() <= 1) {
		customerLabel.setText(customer);
	}
	if(serialLabel.getText().length() <= 1) {
		serialLabel.setText(serial);
	}
	if(orderIdLabel.getText().length() <= 1) {
		orderIdLabel.setText(orderID);
	}
	if(contactLabel.getText().length() <= 1) {
		contactLabel.setText(contact);
	}
	// If both the ini and the static contact value were blank, the contact label gets a fixed
	// default.
	if(contactLabel.getText().length() <= 1) {
		contactLabel.setText("info@vendor.example");
	}
	// pack sizes the window to the components' preferred sizes, so it replaces the size set in
	// jbInit.
	pack();
	this.setResizable(false);
	// The instance is built for its effect on this dialog and is not kept.
	new CloseOnEscapeAction(this);
}
    private JPanel panel1 = new JPanel(new GridBagLayout());
    private JPanel iconPanel = new JPanel(new GridBagLayout());
    private JPanel stringPanel = new JPanel(new GridBagLayout());
    private JPanel buttonPanel = new JPanel();
    private JButton moreButton = new JButton();
    private JButton systemInfoButton = new JButton();
    private JButton okButton = new JButton();
    /**
     * A new moreDialog is created on each click, while systemDialog is created once and then
     * reused.
     */
    private MoreDialog moreDialog;
    private SystemDialog systemDialog;

    private ImageIcon logoIcon =
          new ImageIcon(this.getClass().getClassLoader().getResource("com/melvizo/images/MelvizoLogo.gif"));

    private JLabel iconLabel = new JLabel();
    private JLabel logoLabel = new JLabel();
    private JLabel appNameLabel = new JLabel();
    private JLabel versionLabel = new JLabel();
    private JLabel serialHeader = new JLabel();
    private JLabel serialLabel = new JLabel();
    private JLabel orderIdHeader = new JLabel();
    private JLabel orderIdLabel = new JLabel();
    private JLabel contactHeader = new JLabel();
    /**
     * This initial text does not last, because jbInit sets it to " " before the ini is read.
     */
    private JLabel contactLabel = new JLabel("info@vendor.example");
    private FlowLayout flowLayout1 = new FlowLayout();
    private JLabel customerHeader = new JLabel();
    private JLabel customerLabel = new JLabel();
    
    


    /**
     * These static fields are shared by all instances and are read only in the constructor, so the
     * static setters must be called before the dialog is created for their values to show.
     */
    private static String customer = " ";
    private static String orderID  = " ";
    private static String serial   = " ";
    private static String contact  = " ";

    public static void setCustomerStatic(String n) {
        customer = n;
    }

    public static void setOrderIdStatic(String n) {
        orderID = n;
    }

    public static void setSerialStatic(String n) {
        serial = n;
    }

    public static void setContactStatic(String n) {
        contact = n;
    }

    /**
     * The OK button only hides the dialog, so the same instance and its label texts can be shown
     * again.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o.equals(moreButton)) {
            // windowForComponent resolves to the dialog's owner window, which the cast requires to
            // be a Frame.
            moreDialog = new MoreDialog((Frame) SwingUtilities.windowForComponent(this), true);
            moreDialog.setLocationRelativeTo(this);
            moreDialog.setVisible(true);
        } else if (o.equals(okButton)) {
            this.setVisible(false);
        } else if (o.equals(systemInfoButton)) {
            if (systemDialog == null) {
                systemDialog = new SystemDialog((Frame) SwingUtilities.windowForComponent(this), true);
            }
            systemDialog.setLocationRelativeTo(this);
            systemDialog.setVisible(true);
        }
    }

    //Componenten Initialisation
    private void jbInit() throws Exception {
        moreButton.addActionListener(this);
        okButton.addActionListener(this);
        systemInfoButton.addActionListener(this);
        this.setSize(new Dimension(364, 310));

//**JPanel Zuteiling
        buttonPanel.setLayout(flowLayout1);
        moreButton.setPreferredSize(new Dimension(110, 25));
        moreButton.setText(AboutStrings.lbl_More_About);
        systemInfoButton.setPreferredSize(new Dimension(110, 25));
        systemInfoButton.setText(AboutStrings.lbl_System_Info);
        okButton.setPreferredSize(new Dimension(110, 25));
        // Together with the default button set below, this marks OK as the action that Enter
        // triggers.
        okButton.setSelected(true);
        okButton.setText(AboutStrings.btn_OK);

//**Lables Zuteiling
        systemInfoButton.setText(AboutStrings.lbl_System_Info);
        serialHeader.setText(AboutStrings.lbl_serialHeader);
        orderIdHeader.setText(AboutStrings.lbl_orderIdHeader);
        contactHeader.setText(AboutStrings.lbl_contactHeader);
        customerHeader.setText(AboutStrings.lbl_customerHeader);

        versionLabel.setText(" ");
        Font f = new Font("Monospaced", Font.BOLD, 12);

        serialLabel.setFont(f);
        serialLabel.setText(" ");

        orderIdLabel.setFont(f);
        orderIdLabel.setText(" ");

        customerLabel.setFont(f);
        customerLabel.setText(" ");

        contactLabel.setFont(f);
        contactLabel.setText(" ");
        appNameLabel.setText(" ");

        // The string panel is one column: row 0 holds the name, row 1 the version, rows 2 and 3
        // the serial header and value, rows 4 and 5 the order ones, rows 6 and 7 the customer
        // ones, and rows 8 and 9 the contact ones. The grid row numbers set the display order, not
        // the order of the add calls.
        stringPanel.add(versionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(22, 22, 0, 79), 0, 0));
        stringPanel.add(serialHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 22, 0, 34), 0, 0));
        stringPanel.add(serialLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
        stringPanel.add(orderIdHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 22, 0, 57), 0, 0));
        stringPanel.add(orderIdLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
        stringPanel.add(customerHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 22, 0, 53), 0, 0));
        stringPanel.add(customerLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
        stringPanel.add(contactLabel, new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 0, 79), 0, 0));
        stringPanel.add(contactHeader, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(23, 22, 4, 61), 0, 0));
        stringPanel.add(appNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
              , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 22, 0, 79), 0, 0));
        // In panel1 the icon panel sits in column 0 and the string panel in column 1, and the
        // button panel in row 1 spans both columns.
        panel1.add(iconPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(7, 7, 7, 7), 0, 0));
        panel1.add(buttonPanel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
              GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 1));
        getContentPane().add(panel1);
        buttonPanel.add(moreButton, null);
        buttonPanel.add(okButton, null);
        buttonPanel.add(systemInfoButton, null);
        panel1.add(stringPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
              , GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 10, 0), 0, 0));
        iconPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.5
              , GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 4, 0, 7), 0, 0));
        iconPanel.add(logoLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.1
              , GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(7, 4, 3, 7), 0, 0));
        logoLabel.setIcon(logoIcon);

//** Ok Button focusieren
        this.getRootPane().setDefaultButton(okButton);
        // The focus request is deferred to the event queue so it runs after the dialog has been
        // built and made displayable.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                okButton.requestFocus();
            }
        });
    }

    /**
     * A null icon leaves any earlier icon in place and skips the re-pack.
     */
    public void setAppIcon(Icon imageIcon) {
        iconLabel.setText("");
        if (imageIcon != null) {
            iconLabel.setIcon(imageIcon);
            pack();
        }
    }

    public void setAppNameLabel(String nameString) {
        // An empty name becomes the " " placeholder so the row keeps its height, and a null name
        // throws NullPointerException. The bold font is derived from the label's current font, so
        // repeated calls keep it bold.
        if (nameString.equals("")) {
            appNameLabel.setText(" ");
        } else {
            Font f = appNameLabel.getFont();
            Font newFont = f.deriveFont(java.awt.Font.BOLD);
            appNameLabel.setFont(newFont);
            appNameLabel.setText(nameString);
        }
    }

    public void setVersionLabel(String versionString) {
        if (versionString.equals("")) {
            versionLabel.setText(" ");
        } else {
            // For example "2.1" is shown as AboutStrings.lbl_Version followed by " 2.1".
            versionLabel.setText(AboutStrings.lbl_Version + " " + versionString);
        }
    }

    /**
     * The parameter hides the static serial field, so only the argument is used here.
     */
    public void setSerialLabel(String serial) {
        if (serial.equals("")) {
            serialLabel.setText(" ");
        } else {
            serialLabel.setText(serial);
        }
    }

    public void setOrderText(String orderId) {
        if (orderId.equals("")) {
            orderIdLabel.setText(" ");
        } else {
            orderIdLabel.setText(orderId);
        }
    }

    public void setCustomerText(String customer) {
        if (customer.equals("")) {
            customerLabel.setText(" ");
        } else {
            customerLabel.setText(customer);
        }
    }

    /**
     * Unlike the other setters, this one sets the text as given with no placeholder, even when it
     * is empty.
     */
    public void setContactText(String contact) {
        contactLabel.setText(contact);
    }

    /**
     * Name and version are always replaced. Serial, order, customer and contact change only when
     * the argument is non-empty, so empty strings keep what the constructor loaded. A null string
     * argument throws at its length check.
     */
    public void setInfo(ImageIcon icon, String nameString, String versionString, String serial, String orderId, String customer, String contact) {
        setAppIcon(icon);
        setAppNameLabel(nameString);
        setVersionLabel(versionString);
        if (serial.length() != 0) {
            setSerialLabel(serial);
        }
        if (orderId.length() != 0) {
            setOrderText(orderId);
        }
        if (customer.length() != 0) {
            setCustomerText(customer);
        }
        if (contact.length() != 0) {
            setContactText(contact);
        }
    }
}
