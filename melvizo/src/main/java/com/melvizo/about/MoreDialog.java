/*
 * Builds a fixed-size dialog that shows two logo images, each next to a block of contact text. The
 * constructor runs jbInit, which first calls initial to fill in icons, texts and the default
 * button, then lays everything out and wires the OK button back to actionPerformed. Closing
 * happens through that button, through Enter via the default button, or through the
 * CloseOnEscapeAction created with this dialog.
 */
package com.melvizo.about;

import com.melvizo.gui.CloseOnEscapeAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class MoreDialog extends JDialog implements ActionListener {
	private JPanel jnlRoot = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JButton okButton = new JButton();
	/**
	 * The path is resolved by the class loader, so it is relative to the classpath root. Both
	 * icons load the same resource. If the image is not found, getResource gives null and building
	 * the icon fails while this field is set, before the constructor's try block runs.
	 */
	private ImageIcon melvizoIcon = new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/MelvizoLogo.gif"));
	private ImageIcon wbsIcon = new ImageIcon(getClass().getClassLoader().getResource("com/melvizo/images/MelvizoLogo.gif"));
	private JLabel melvizoAddress1 = new JLabel();
	private JLabel melvizoAddress2 = new JLabel();
	private JLabel melvizoAddress3 = new JLabel();
	private JLabel melvizoAddress4 = new JLabel();
	private JLabel melvizoEmail1 = new JLabel();
	private JLabel melvizoEmail2 = new JLabel();
	private JLabel stotzhrEmail1 = new JLabel();
	private JLabel stotzhrEmail2 = new JLabel();
	private FlowLayout flowLayout1 = new FlowLayout();
	private JLabel stotzhrAddress1 = new JLabel();
	private JLabel stotzhrAddress2 = new JLabel();
	private JLabel stotzhrAddress3 = new JLabel();
	private JPanel jpnlMelvizo = new JPanel();
	private JPanel jpnlStotzhr = new JPanel();
	private JLabel melvizoLabel = new JLabel();
	private JLabel stotzhrLabel = new JLabel();
	private JPanel mainPanel = new JPanel();
	private GridBagLayout gridBagLayout4 = new GridBagLayout();
	private BorderLayout borderLayout1 = new BorderLayout();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private Border border1;

	/**
	 * The title is read from AboutStrings when the dialog is built, so a later locale change does
	 * not retitle an open dialog. Any exception from layout is only printed, and the dialog is
	 * still created with whatever parts were added.
	 */
	public MoreDialog(Frame frame, boolean modal) {
		super(frame,AboutStrings.lbl_More_About, modal);
		try {
			jbInit();
			this.pack();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Set after pack so the dialog keeps the packed size and cannot be resized.
		this.setResizable(false);
		new CloseOnEscapeAction(this);
	}

	/**
	 * This listener is registered only on okButton, so the check always matches that button.
	 * dispose releases the window and its resources.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source.equals(okButton)) {
			this.dispose();
		}
	}

	/**
	 * initial runs first so the labels already hold their icons and text before they are placed.
	 * The constructor calls pack afterwards, which resizes the dialog to its preferred size and
	 * replaces the size set here.
	 */
	private void jbInit() throws Exception {
		// A raised etched border with a white highlight and a grey shadow frames the main panel.
		border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
		initial();
		okButton.addActionListener(this);
		setSize(new Dimension(479, 406));
		jnlRoot.setLayout(borderLayout1);
		buttonPanel.setLayout(flowLayout1);
		okButton.setPreferredSize(new Dimension(130, 25));
		okButton.setText(AboutStrings.btn_OK);
		jpnlMelvizo.setLayout(gridBagLayout2);
		jpnlStotzhr.setLayout(gridBagLayout1);
		mainPanel.setLayout(gridBagLayout4);
		mainPanel.setBorder(border1);
		// Both address panels stack their labels in a single column, one per row. A cell's width
		// is the label width plus its left and right insets, and the column takes the widest cell.
		// The uneven right insets therefore set the panel's preferred width, and the top and
		// bottom insets add the gaps around the email rows.
		this.jpnlMelvizo.add(melvizoAddress1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 36), 0, 0));
		this.jpnlMelvizo.add(melvizoAddress2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 63), 0, 0));
		this.jpnlMelvizo.add(melvizoAddress3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 84), 0, 0));
		this.jpnlMelvizo.add(melvizoAddress4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 130), 0, 0));
		this.jpnlMelvizo.add(melvizoEmail1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(16, 8, 0, 67), 0, 0));
		this.jpnlMelvizo.add(melvizoEmail2, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 30, 63), 0, 0));
		this.jpnlStotzhr.add(stotzhrAddress1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 8, 0, 0), 0, 0));
		this.jpnlStotzhr.add(stotzhrAddress2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
		this.jpnlStotzhr.add(stotzhrAddress3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
		this.jpnlStotzhr.add(stotzhrEmail1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(23, 8, 0, 46), 0, 0));
		this.jpnlStotzhr.add(stotzhrEmail2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 63, 46), 0, 0));
		// mainPanel is a 2×2 grid: the logos sit in column 0 and the text panels in column 1. Row
		// 0 holds the first company, row 1 the second.
		this.mainPanel.add(melvizoLabel,           new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
		this.mainPanel.add(stotzhrLabel,           new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
		this.mainPanel.add(jpnlMelvizo,           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.mainPanel.add(jpnlStotzhr,           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// In BorderLayout the order of adding south and center does not matter.
		jnlRoot.add(buttonPanel, BorderLayout.SOUTH);
		this.getContentPane().add(jnlRoot);
		buttonPanel.add(okButton, null);
		jnlRoot.add(mainPanel, BorderLayout.CENTER);
	}

	/** Sets the initial values */
	private void initial(){
		melvizoLabel.setIcon(melvizoIcon);
		stotzhrLabel.setIcon(wbsIcon);
		melvizoAddress1.setText("Example Metrology Ltd");
		melvizoAddress2.setText("Example Street 1");
		melvizoAddress3.setText("D-00000 Exampletown");
		melvizoAddress4.setText("Germany");
		melvizoEmail1.setText("Email: info@company.example");
		melvizoEmail2.setText("Web:   www.company.example");
		stotzhrAddress1.setText("Sample Engineering Ltd");
		stotzhrAddress2.setText("Sampleton");
		stotzhrAddress3.setText("Croatia");
		stotzhrEmail1.setText("Email: info@subsidiary.example");
		stotzhrEmail2.setText("Web:  www.subsidiary.example");
		// Making OK the default button lets Enter fire it. That goes through actionPerformed and
		// closes the dialog.
		this.getRootPane().setDefaultButton(okButton);
	}
}
