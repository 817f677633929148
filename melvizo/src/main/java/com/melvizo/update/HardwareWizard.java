/*
 * Runs a three-page wizard that lets the user pick a motherboard or card from a bundled INI list,
 * configure a front panel, define a custom device, or load a device file from disk. Button clicks
 * and table double-clicks all go through actionPerformed, which switches CardLayout pages and, on
 * Finish, builds the result into newCard. newCard is read back by the caller through getCard after
 * the dialog is hidden. The list data comes from standardINI sections, and front-panel sections
 * are assembled from pneumaticINI, with nameIDMap linking each displayed name back to its numbered
 * INI entry.
 */
package com.melvizo.update;

import com.melvizo.util.INIHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog to select a card or device to be added to the hardware setup.<br>
 * This dialog shows a list of known cards and devices and lets the user select one,
 * define a custom one or open one from disk.
 */
public class HardwareWizard extends JDialog implements ActionListener {

    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel centPanel = new JPanel();
    CardLayout cardLayout1 = new CardLayout();
    JPanel butPanel = new JPanel();
    FlowLayout flowLay = new FlowLayout();
    JButton cancButton = new JButton();
    JButton nextButton = new JButton();
    JButton backButton = new JButton();
    JPanel typePanel = new JPanel();
    JLabel typeLabel = new JLabel();
    JRadioButton motherRadio = new JRadioButton();
    JRadioButton standardRadio = new JRadioButton();
    JRadioButton customRadio = new JRadioButton();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JButton diskButton = new JButton();
    ButtonGroup typeGroup = new ButtonGroup();
    JLabel selectLabel = new JLabel();
    JPanel listPanel = new JPanel();
    /**
     * Backing model for compTable; it is refilled by populateTable each time the list page is
     * shown.
     */
    CardsTableModel ctm = new CardsTableModel();
    JTable compTable = new JTable( ctm );
    JScrollPane tableScroll = new JScrollPane( compTable );
    CustomPanel customPanel = new CustomPanel( this );
    /**
     * Holds the CARDS and MOTHERBOARDS sections used both to fill the table and to copy the chosen
     * entry's keys in createCard.
     */
    INIHandler standardINI = new INIHandler();
    /**
     * Per-channel section templates, looked up by the combo box choice when a front panel is
     * built.
     */
    INIHandler pneumaticINI = new INIHandler();
    /**
     * Result of the wizard; it is set to null on Cancel and stays null if a disk file has no
     * DEVICE section.
     */
    Hashtable<String,String> newCard;
    /**
     * Entries offered in every front-panel channel combo box; the empty first entry stands for an
     * unused channel and is mapped to the Dummy section.
     */
    String[] choices={"", "K", "M", "M1","P", "G", "X", "I", "User"};
    
    /**
     * Maps a displayed device name to its 1-based index in the INI section, so createCard can
     * rebuild the "deviceN." key prefix after sorting has reordered the rows.
     */
    private Map<Object,Object> nameIDMap = new HashMap<Object, Object>();
    
/**
 * Creates a new HardwareWizard Dialog.
 * @param frame Parent Dialog for this Wizard.
 * @param title Title for this Wizard Dialog.
 * @param	modal	True if modal.
 */    
    public HardwareWizard(Dialog frame, String title, boolean modal) {
        super( frame, title, modal );
        try {
            // GUI build errors are only printed, so the dialog is still created and sized even if
            // part of the layout failed.
            jbInit();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        setSize( 350, 330 );
        
        // Both INI files are read from the classpath once per dialog instance, not on each page
        // change.
        standardINI.loadProperties ( getClass().getClassLoader().getResourceAsStream( "standard.ini" ) );
        pneumaticINI.loadProperties( getClass().getClassLoader().getResourceAsStream( "pneumatic.ini" ) );
    }

    
    public HardwareWizard() {
        this( null, "", false );
    }


/**
 * Set what type of cards or devices are to be set.
 * <br><b>0</b> = motherboards.<br>
 * <b>1</b> = standard cards and measuring devices.<br>
 * 
 * @param mode Either <b>0</b> (motherboards) or any other value (cards and devices).
 */    
    public void setMode ( int mode ) {
        // Only the opposite radio button is disabled; the custom option stays available in both
        // modes.
        if ( mode == 0 ) {
            standardRadio.setEnabled( false );
            motherRadio.setSelected( true );
        }
        else {
            motherRadio.setEnabled( false );
            standardRadio.setSelected( true );            
        }            
    }


/**
 * Get a list of props for a selected card or device.
 * 
 * @return The props of a card or device that was selected by the user or loaded from disk, otherwise null.
 */    
    public Hashtable<String, String> getCard () {
        // Returns the same Hashtable instance that a later createCard or createFrontPanel call in
        // this dialog would clear and refill.
        return newCard;
    }


    /**
     * Commands are compared against button texts, because only the disk button has an explicit
     * action command; nextButton's command therefore changes from "Next >" to "Finish" when its
     * text changes.
     */
    public void actionPerformed( ActionEvent event ) {
        String command = event.getActionCommand();
        // Renaming the button here makes its next click arrive as "Finish".
        if ( command.equals( "Next >" ) ) {
            nextButton.setText( "Finish" );
            backButton.setEnabled( true );
            // Motherboard and standard choices share the table page; only the radio state decides
            // which INI section populateTable reads.
            if ( standardRadio.isSelected() || motherRadio.isSelected() ) {
                populateTable();
                cardLayout1.show( centPanel, "List" );
            }
            else {
                cardLayout1.show( centPanel, "Custom" );                
            }
        }
        else if ( command.equals( "< Back" ) ) {
            nextButton.setText( "Next >" );
            backButton.setEnabled( false );
            cardLayout1.show( centPanel, "Start" );            
        }
        else if ( command.equals( "Cancel" ) ) {
            // Clearing the result lets the caller detect a cancelled wizard through a null
            // getCard.
            newCard = null;
            setVisible( false );
        }
        else if ( command.equals( "Finish" ) ) {
            if ( customRadio.isSelected() ) {
                newCard = customPanel.getCard();
                setVisible( false );
            }
            else if ( standardRadio.isSelected() || motherRadio.isSelected() ){
                // With no row selected, Finish does nothing and the dialog stays open.
                if ( compTable.getSelectedRow() == -1 ) {
                    return;
                }
                else if ( compTable.getValueAt( compTable.getSelectedRow(), 0 ).equals( "4-Channels FRONT PANEL" ) ) {
                    // The wizard only closes if the user confirms the configuration dialog; on
                    // cancel it stays on the list page.
                    if ( createFrontPanel( 6 ) ) {
                        setVisible( false );
                    }
                }
                else if ( compTable.getValueAt( compTable.getSelectedRow(), 0 ).equals( "8-Channels FRONT PANEL" ) ) {
                    if ( createFrontPanel( 10 ) ) {
                        setVisible( false );
                    }                        
                }
                else {
                    createCard();
                    setVisible( false );                    
                }
            }
        }
        else if ( command.equals( "Disk" ) ) {
            JFileChooser jfc= new JFileChooser();
            // Any result other than approval, such as closing the chooser, leaves the wizard open
            // and newCard unchanged.
            if ( jfc.showOpenDialog( this ) != JOptionPane.OK_OPTION ) {
                return;
            }
            INIHandler ini = new INIHandler();
            ini.loadProperties( jfc.getSelectedFile() );
            // The whole DEVICE section becomes the card's properties as-is, with no key renaming.
            newCard = ini.getProperties( "DEVICE" );
            if ( newCard == null ) {
                JOptionPane.showMessageDialog( this, "File does not contain device information!", "Error", JOptionPane.ERROR_MESSAGE );                    
            }
            else {
                setVisible( false );
            }
        }
    }
    
    
    /**
     * Rebuilds the table from the CARDS or MOTHERBOARDS section, sorted by name regardless of its
     * numbering in the file.
     */
    private void populateTable () {
        ctm.clear();
        Hashtable ini;
        if ( standardRadio.isSelected() ) {
            ini = standardINI.getProperties( "CARDS" );
        }
        else {
            ini = standardINI.getProperties( "MOTHERBOARDS" );
        }
        // A missing section leaves the table empty, since the model was already cleared above.
        if ( ini == null ) {
            return;
        }
        // The section must have a numeric "count" key; entries are expected as device1 to deviceN
        // with .name and .descr keys.
        int count = Integer.parseInt( (String)ini.get( "count" ) );
        Map<Object,Object> sortmap = new HashMap<Object,Object>( count );
        for ( int i=1; i <= count; i++ ) {
            // Names are used as keys, so two entries with the same name collapse into one row and
            // nameIDMap keeps the higher index.
            sortmap.put( ini.get( "device" + i + ".name" ), ini.get( "device" + i + ".descr" ) );
            nameIDMap.put( ini.get( "device" + i + ".name" ), new Integer( i ) );
        }
        // Sorting is case-insensitive, so for example "alpha" is listed before "Beta".
        String[] sorted = sortmap.keySet().toArray(new String[0]);
        Arrays.sort( sorted, String.CASE_INSENSITIVE_ORDER );
        for ( int i=0; i < sorted.length; i++ ) {
            ctm.addCard( sorted[i], (String)sortmap.get( sorted[i] ) );
        }
        // The model's add and clear methods do not notify listeners, so the table only refreshes
        // after this call.
        ctm.fireTableDataChanged();
    }
    
    
    /**
     * Copies every key of the selected entry, with its "deviceN." prefix removed, into newCard.
     */
    private void createCard () {
        if( newCard == null ) {
            newCard = new Hashtable<String, String>();
        }
        // An existing table is emptied and refilled in place instead of being replaced.
        newCard.clear();
        Hashtable ini = null;
        // For a row whose name maps to index 3 the filter is "device3.", and the trailing dot
        // keeps it from also matching keys of device30.
        String filter = "device" + nameIDMap.get( compTable.getValueAt( compTable.getSelectedRow(), 0 ) ) + ".";
        if ( motherRadio.isSelected() ) {
            ini = standardINI.getProperties( "MOTHERBOARDS" );
        }
        else if ( standardRadio.isSelected() ) {
            ini = standardINI.getProperties( "CARDS" );
        }
        else if ( customRadio.isSelected() ) {
            ini = customPanel.getCard();
        }
        if ( !customRadio.isSelected() ) {
            for ( Enumeration e = ini.keys(); e.hasMoreElements(); ) {
                String key = (String)e.nextElement();
                if ( key.startsWith( filter ) ) {
                    // Everything after the first dot is kept, so "device3.name" is stored as
                    // "name".
                    newCard.put( key.substring( key.indexOf( '.' ) + 1 ), (String)ini.get( key ) );
                }
            }
        }
        else {
            newCard = ini;
        }
    }
    
    
    /**
     * Shows a dialog with num channel combo boxes and, on OK, fills newCard with a panel
     * description plus one numbered section per channel; it returns false if the user cancels.
     */
    private boolean createFrontPanel ( int num ) {
        JPanel pa = new JPanel( new GridBagLayout() );
        JComboBox[] coch = new JComboBox[ num ];
        // The front and back images are chosen by num, for example msgf6.gif and msgb6.gif for the
        // 4-channel panel.
        pa.add( new JLabel( new ImageIcon( getClass().getClassLoader().getResource( "images/msgf" + num + ".gif" ) ) ), new GridBagConstraints( 0, 0, 1, 6, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        pa.add( new JLabel( new ImageIcon( getClass().getClassLoader().getResource( "images/msgb" + num + ".gif" ) ) ), new GridBagConstraints( 1, 0, 1, 6, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // The loop counts down, so channel num sits in the top row and channel 1 in the bottom row
        // (row num-i), while coch stays indexed by channel number minus one.
        for ( int i=num; i > 0; i-- ) {
            Label la = new Label( i + "." );
            coch[ i-1 ] = new JComboBox( choices );
            coch[ i-1 ].setRenderer( new ComboBoxRenderer() );
            pa.add( la, new GridBagConstraints( 2, num-i, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            pa.add( coch[ i-1 ], new GridBagConstraints( 3, num-i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        }
        if ( JOptionPane.showConfirmDialog( this, pa, "Configure", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION ) {
            if ( newCard == null ) {
                newCard = new Hashtable<String, String>();
            }
            newCard.clear(); 
            // num 6 gives the "4-Channels" name; any other value gives "8-Channels".
            newCard.put( "name", ( num == 6 ? "4" : "8" ) + "-Channels FRONT PANEL" );
            newCard.put( "descr", "Front panel for mixed measuring channels" );
            newCard.put( "addr", "0" );
            newCard.put( "sectioncount", String.valueOf( num ) );
            // Channels with a "vch" key are numbered one after another from 6 in channel order,
            // for example the first such channel gets 6 and the next gets 7.
            int conNum = 6;
            for ( int i=0; i < num; i++ ) {
                String name = (String)coch[ i ].getSelectedItem();
                Hashtable ini;
                // An empty choice uses the Dummy section; any other choice names its own section
                // in pneumaticINI.
                if ( name.equals ( "" ) ) {
                    ini = pneumaticINI.getProperties( "Dummy" );
                }
                else {
                    ini = pneumaticINI.getProperties( name );
                }
                // A channel with "mpch" gets its own position plus one, so combo index 0 (channel
                // 1) becomes mpch 2; "mpch" takes precedence over "vch" if both exist.
                if ( ini.containsKey( "mpch" ) ) {
                    ini.remove( "mpch" );
                    ini.put( "mpch", String.valueOf( i+2 ) );
                }
                else if ( ini.containsKey( "vch") ) {
                    ini.remove( "vch" );
                    ini.put( "vch", String.valueOf( conNum++ ) );                    
                }
                for ( Enumeration e = ini.keys(); e.hasMoreElements(); ) {
                    String key = (String)e.nextElement();
                    // Keys are stored per channel with a 1-based prefix, so channel 1's "vch"
                    // becomes "section1.vch".
                    newCard.put( "section" + (i+1) + "." + key, (String)ini.get( key ) );
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    
/**
 * GUI Setup.
 * 
 * @throws Exception
 */    
    void jbInit() throws Exception {
        // The centre panel is a CardLayout stack whose pages are switched by the names "Start",
        // "List" and "Custom".
        panel1.setLayout( borderLayout1 );
        centPanel.setLayout( cardLayout1 );
        centPanel.setBorder( BorderFactory.createRaisedBevelBorder() );
        // "Start" is added first, so it is the page shown when the dialog opens.
        centPanel.add( "Start", typePanel );
        butPanel.setLayout( flowLay );
        flowLay.setAlignment( FlowLayout.RIGHT );
        cancButton.setText( "Cancel" );
        cancButton.addActionListener( this );
        // Next and Back keep their default action commands, which follow their texts;
        // actionPerformed depends on that.
        nextButton.setText( "Next >" );
        nextButton.addActionListener( this );
        backButton.setText( "< Back" );
        backButton.addActionListener( this );
        backButton.setEnabled( false );
        getContentPane().add( panel1 );
        panel1.add( centPanel, BorderLayout.CENTER );
        panel1.add( butPanel, BorderLayout.SOUTH );
        butPanel.add( backButton, null );
        butPanel.add( nextButton, null );
        butPanel.add( cancButton, null );
        motherRadio.setText( "Motherboard" );
        standardRadio.setText( "Standard card or device" );
        standardRadio.setSelected( true );
        customRadio.setText( "Custom card or device" );
        typeLabel.setText( "Select the type of card you want to add:" );
        diskButton.setText( "Have disk.." );
        typeGroup.add( motherRadio );
        typeGroup.add( standardRadio );
        typeGroup.add( customRadio );
        selectLabel.setText( "Select the component you wish to add:" );
        tableScroll.getViewport().setBackground( Color.white );
        compTable.setShowGrid( false );
        compTable.setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
        compTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 150 );
        compTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 200 );
        // A double-click on a selected row sends the next button's current command, which on the
        // list page is "Finish", so it acts like clicking Finish.
        compTable.addMouseListener( new MouseAdapter() {
            public void mouseClicked( MouseEvent event ) {
                if ( event.getClickCount() == 2 && compTable.getSelectedRow() != -1 ) {
                    actionPerformed( new ActionEvent( nextButton, ActionEvent.ACTION_PERFORMED, nextButton.getActionCommand() ) );                    
                }
            }
        } );
        typePanel.setLayout( gridBagLayout1 );
        diskButton.setActionCommand( "Disk" );
        diskButton.addActionListener( this );
        typePanel.add( typeLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        typePanel.add( motherRadio, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        typePanel.add( standardRadio, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        typePanel.add( customRadio, new GridBagConstraints( 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        typePanel.add( diskButton, new GridBagConstraints( 0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        // This empty label takes all extra height and width, keeping the controls above it packed
        // at the top.
        typePanel.add( new JLabel(), new GridBagConstraints( 0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        listPanel.setLayout( new BorderLayout() );
        listPanel.add( selectLabel, BorderLayout.NORTH );
        listPanel.add( tableScroll, BorderLayout.CENTER );
        // The custom page is a CustomPanel that receives this dialog as its constructor argument.
        centPanel.add( "List", listPanel );
        centPanel.add( "Custom", customPanel );        
    }


    /**
     * Fixed-size, read-only two-column table model of names and descriptions.
     */
    class CardsTableModel extends AbstractTableModel {

        final String[] columnNames = { "Name", "Description" };
        /**
         * Rows are stored in a preallocated array of 20; cards counts how many of them are in use.
         */
        Object[][] data = new Object[ 20 ][ 2 ];
        int cards = 0;
        
        public CardsTableModel () {            
        }        
        
        public void addCard ( String name, String descr ) {
            data[ cards ][ 0 ] = name;
            data[ cards ][ 1 ] = descr;
            cards += 1;
        }
        
        public void clear () {
            // Only the count is reset; old values stay in the array but are hidden because
            // getRowCount returns cards.
            cards = 0;            
        }
        
        public int getColumnCount () {
            return columnNames.length;
        }


        public int getRowCount () {
            return cards;
        }
        
        
        public String getColumnName ( int column ) {
            return columnNames[ column ];
        }


        public Object getValueAt ( int row, int col ) {
            return data[ row ][ col ];
        }
        
        public Class getColumnClass ( int col ) {
            return String.class;
        }        
    }


    /**
     * Draws each channel choice centred, with a colour per choice, in the front-panel combo boxes.
     */
    class ComboBoxRenderer extends JLabel implements ListCellRenderer<String> {

        public ComboBoxRenderer () {
            super();
            setOpaque( true );
            setHorizontalAlignment( CENTER );
            setVerticalAlignment( CENTER );
        }

        /**
         * Calls to the standard one-argument setter are ignored, so colours set by the list or
         * combo box cannot replace the per-choice colour.
         */
        @Override 
        public void setForeground(Color fg){
            //TODO overriding setForeground() to do nothing means ignoring whatever this method is asked to do.
            //Really a bad hack.
        }
        
        /**
         * The int argument only selects this overload and is not used; it is the one path that
         * really changes the foreground.
         */
        public void setForeground ( Color c, int useOverriddenVersion) {
            super.setForeground(c);
        }

        
        /**
         * Background follows the list's selection state, while the foreground is set only through
         * the two-argument setter.
         */
        public Component getListCellRendererComponent ( JList<? extends String> list, String value, int index, boolean isSelected, boolean cellHasFocus ) {
            if ( isSelected ) {
                setBackground( list.getSelectionBackground() );
            }
            else {
                setBackground( list.getBackground() );
            }
            String str = value.toString();
            if ( str.equals( "" ) || str.equals( "User" ) ) {
                // Empty and "User" choices are drawn in black; the lettered choices below each get
                // their own colour.
                setForeground( Color.black, 1 );
            }
            if ( str.equals( "K" ) ) {
                setForeground( Color.red, 1 );
            }
            else if ( str.equals( "M" ) ) {
                setForeground( Color.yellow, 1 );
            }
            else if ( str.equals( "M1" ) ) {
                setForeground( Color.blue, 1 );
            }
            else if ( str.equals( "P" ) ) {
                setForeground( Color.green, 1 );
            }
            else if ( str.equals( "G" ) ) {
                setForeground( Color.cyan, 1 );
            }
            else if ( str.equals( "I" ) ) {
                setForeground( Color.white, 1);
            }

            setText( value.toString() );
            return this;
        }        
    }
}
