/*
 * A Swing panel for picking a time zone identifier as a region and a city from two linked combo
 * boxes. At construction it lays out the widgets, then reads "Region/City" lines from the
 * cities.ini classpath resource into a region-to-cities map and fills the region box with the
 * regions sorted. Choosing a region fires a listener that refills the city box with that region's
 * cities, sorted. setZone splits an identifier to select both boxes, and getZone joins the two
 * selections back together.
 */
package com.melvizo.update;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TimeZonePanel extends JPanel {
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel jlblRegion = new JLabel();
    JComboBox<String> jcbRegion = new JComboBox<String>();
    JLabel jlblCity = new JLabel();
    JComboBox<String> jcbCity = new JComboBox<String>();
    ArrayList<String> regoinsList = new ArrayList<String>();
    /**
     * Maps each region to its cities in file order; sorting happens only when a list is shown.
     */
    Map<String, List<String>> cities = new HashMap<String, List<String>>();

    /**
     * jbInit runs first so the region listener exists before loadList fills the region box; any
     * exception is printed and the panel is kept.
     */
    public TimeZonePanel() {
        try {
            jbInit();
            loadList();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The zone must be empty or contain a slash. The region is set before the city because
     * selecting the region is what loads its city list.
     */
    public void setZone(String zone) {
        if( !zone.equals("") ) {
            // Splits at the first slash, so "America/Argentina/Salta" gives region "America" and
            // city "Argentina/Salta".
            jcbRegion.setSelectedItem(zone.substring(0,zone.indexOf('/')));
            jcbCity.setSelectedItem(zone.substring(zone.indexOf('/')+1));
        } else {
            jcbRegion.setSelectedItem("Europe");
            jcbCity.setSelectedItem("Berlin");
        }
    }

    public String getZone() {
        // A missing selection is concatenated as the text "null".
        return jcbRegion.getSelectedItem()+"/"+jcbCity.getSelectedItem();
    }

    private void loadList() {
        String region, city, lastRegion;
        String zone;
        BufferedReader br = new BufferedReader(new InputStreamReader(
            getClass().getClassLoader().getResourceAsStream("cities.ini")));
        List<String> c = null;
        lastRegion = "";
        try {
            // lines are "Region/City", grouped by region
            while( (zone = br.readLine()) != null ) {
                region = zone.substring(0,zone.indexOf('/'));
                city = zone.substring(zone.indexOf('/')+1);
                // A region's lines must be consecutive: a region that reappears later gets a new
                // list that replaces the earlier one in the map. The first line always starts a
                // list because lastRegion begins empty.
                if( !region.equals(lastRegion) ) {
                    c = new ArrayList<String>();
                    cities.put(region, c);
                    lastRegion = region;
                }
                c.add(city);
            }
            br.close();
            String[] sr = cities.keySet().toArray( new String[cities.size()] );
            Arrays.sort(sr);
            jcbRegion.setModel(new DefaultComboBoxModel<String>(sr));
        } catch(IOException e) {
        }
    }

    void jbInit() throws Exception {
        jlblRegion.setText("Region");
        this.setLayout(gridBagLayout1);
        jlblCity.setText("City");
        jcbRegion.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List<String> c = cities.get(jcbRegion.getSelectedItem());
                String[] sc = c.toArray(new String[c.size()]);
                Arrays.sort(sc);
                jcbCity.setModel(new DefaultComboBoxModel<String>( sc ));
            }
        });
        jcbRegion.setPreferredSize(new Dimension(120, 24));
        jcbCity.setPreferredSize(new Dimension(120, 24));
        // Labels sit right-aligned in column 0 and boxes left-aligned in column 1, with the region
        // on row 0 and the city on row 1.
        this.add(jlblRegion, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.add(jcbRegion, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.add(jlblCity, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        this.add(jcbCity,  new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }
}
