package com.melvizo.update;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel to access information of a msg file.<br>
 * <br>
 * Panel Fields provide access to<br>
 * 
 *  - MSG ID<br>
 * 	- Customer<br>
 * 	- Order ID<br>
 * 	- Hardware setup comment<br>
 * 	- Ability to add a new web comment<br>
*/
public class InfoPanel extends JPanel
{
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JLabel msgIDLabel = new JLabel();
  JTextField msgIDField = new JTextField();
  JLabel customerLabel = new JLabel();
  JTextField customerField = new JTextField();
  JLabel jLabel3 = new JLabel();
  JTextField orderIDField = new JTextField();
  JLabel jLabel1 = new JLabel();
  JScrollPane jScrollPane1 = new JScrollPane();
  JTextArea commentArea = new JTextArea();
  String defMSGID = "";
  String defCustomer = "";
  String defOrderID = "";
  Hashtable<String,String> props;
  private JTabbedPane jtpComments = new JTabbedPane();
  private JTextArea jtaHwComment = new JTextArea();
  private JScrollPane jspHwComment = new JScrollPane(jtaHwComment);

/**
 * Create a new InfoPanel.
 * @param editable True if all Fields should be editable.
 */
  public InfoPanel(boolean editable)
  {
    if ( !editable ) {
      msgIDField.setEditable( false );
      customerField.setEditable( false );
      orderIDField.setEditable( false );
      commentArea.setEditable( false );
    }
    try
    {
      jbInit();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
 

/** 
 * @param comment String that should be displayed in the HW setup comment panel.
 */
  public void setHWComment( String comment ) {
  	jtaHwComment.setText( comment );
  }
  
  
/**
 * 
 * @return Modified Hardware setup comment string. 
 */
  public String getHWComment() {
  	return jtaHwComment.getText();  	
  }
  
  
/**
 * Set the Properties of this msg file that should be displayed on this Panel.
 * 
 * @param props Properties of the msg file and its hardware, which holds the following tags: msgID, customer, orderID.
 */
  public void setPropeties( Hashtable<String, String> props ) {
    this.props = props;
    if ( props == null ) {
      setMsgID( "" );
      setCustomer( "" );
      setOrderID( "" );      
    }
    else {
      setMsgID( props.get( "msgID" ) );
      setCustomer( props.get( "customer" ) );
      setOrderID( props.get( "orderID" ) );
    }
  }
  
  
/**
 * Get the Properties of this msg file with the modified Informations.
 * 
 * @return Modified properties. 
 */
  public Hashtable<String, String> getProperties () {
    if ( props == null ) {
      props = new Hashtable<String, String>();
    }
    props.remove( "msgID" );
    props.remove( "customer" );
    props.remove( "orderID" );
    props.put( "msgID", msgIDField.getText() );
    props.put( "customer", customerField.getText() );
    props.put( "orderID", orderIDField.getText() );
    return props;
  }
  

/**
 * Set the MSG ID.
*/
  public void setMsgID( String msgID ) {
    msgIDField.setText( msgID );    
    defMSGID = msgID;
  }
 
  
/**
 * Set the Customer.
*/
  public void setCustomer( String customer )
  {
    customerField.setText( customer );
    defCustomer = customer;
  }

  
/**
 * Set the order ID.
 * @param orderID
 */
  public void setOrderID(String orderID)
  {
    orderIDField.setText(orderID);
    defOrderID = orderID;
  }

  
  /**
   * Tests if any information in this InFo panel was altered.
   * 
   * @return <b>true</b> when new information was added, else <b>false</b>.
   * @see #getUpdateString()
   */
  public boolean updateNeeded()
  {
    boolean retVal = false;

    if ( !defMSGID.equals( msgIDField.getText() ) ) {
      retVal = true;
    }
    else if ( !defCustomer.equals( customerField.getText() ) ) {
      retVal = true;
    }
    else if ( !defOrderID.equals( orderIDField.getText() ) ) {
      retVal = true;
    }
    else if ( !commentArea.getText().equals( "" ) ) {
      retVal = true;
    }

    return retVal;
  }

  
  /**
   * Gets an info-string with the current order data and the new comment.
   * 
   * @return List of key=value-pairs separated by a ;
   * @see InfoPanel#updateNeeded()
   */
  public String getUpdateString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append( "msgid=" + msgIDField.getText() + ";" );
    sb.append( "customer=" + customerField.getText() + ";" );
    sb.append( "orderid=" + orderIDField.getText() + ";" );
    
    String date = DateFormat.getDateTimeInstance().format( new Date() );
    sb.append( "comment=-------------- " + date + " --------------\n" + commentArea.getText() + "\n" );

    return sb.toString();
  }


/**
 * GUI Setup.
 */
  void jbInit() throws Exception
  {
    msgIDLabel.setText( "MSG ID" );
    this.setLayout( gridBagLayout1 );
    customerLabel.setText( "Customer" );
    jLabel3.setText( "Order ID" );
    jLabel1.setText( "Add a new comment" );
    jScrollPane1.setVerticalScrollBarPolicy( javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
    commentArea.setLineWrap( true );
    commentArea.setWrapStyleWord( true );
    commentArea.setBorder( BorderFactory.createLoweredBevelBorder() );
    jScrollPane1.setPreferredSize( new Dimension( 50, 80 ) );
    this.add( msgIDLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 10, 5, 5 ), 0, 0 ) );
    this.add( msgIDField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 10, 5, 5, 10 ), 0, 0 ) );
    this.add( customerLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
    this.add( customerField, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
    this.add( jLabel3, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 10, 25, 5 ), 0, 0 ) );
    this.add( orderIDField, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 10, 10 ), 0, 0 ) );
    this.add( jtpComments, new GridBagConstraints( 0, 3, 2, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    
    jScrollPane1.getViewport().add( commentArea, null );
    jtpComments.addTab( "Hardware Setup comments", jspHwComment );
    jtpComments.addTab( "Add New Web Comment", jScrollPane1 );
  }
}
