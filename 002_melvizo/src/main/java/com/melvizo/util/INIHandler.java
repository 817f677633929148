package com.melvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class INIHandler {
  private Hashtable<String, Hashtable<String, String>> sections = new Hashtable<String, Hashtable<String, String>>();
  private Hashtable<String, String>                   currentSection;
  File                                           file;
  
  boolean                                        loaded = false;
  
  public void clear() {
    sections.clear();
    currentSection = null;
    file = null;
  }
  
  public Hashtable getProperties() {
    return sections;
  }
  
  public int getSectionCount() {
    return sections.size();
  }
  
  public Object[] getSectionNames() {
    return sections.keySet().toArray();
  }
  
  public void addSection(Hashtable<String, String> bartSection, String sectionName) {
    if(!sections.containsKey(sectionName)) {
      sections.put(sectionName, bartSection);
    }
  }
  
  public void removeSection(String sectionName) {
    sections.remove(sectionName);
  }
  
  public Hashtable<String, String> getProperties(String section) {
    return sections.get(section);
  }
  
  public String getProperty(String sectionName, String key) {
    String result = null;
    Hashtable<String, String> section = sections.get(sectionName);
    if(section == null) {
      result = null;
    } else {
      result = section.get(key);
    }
    
    return result;
  }
  
  public void setProperty(String sectionName, String key, String value) {
    sections.get(sectionName).remove(key);
    sections.get(sectionName).put(key, value);
  }
  
  public void loadProperties(String file) {
    try {
      this.file = new File(file);
      if(!this.file.exists()) {
        return;
      }
      FileInputStream in = new FileInputStream(this.file);
      
      loadProperties(in);
      in.close();
    } catch(Exception e) {
    }
  }
  
  public void loadProperties(File file) {
    try {
      this.file = file;
      if(!this.file.exists()) {
        return;
      }
      FileInputStream in = new FileInputStream(this.file);
      
      loadProperties(in);
      in.close();
    } catch(Exception e) {
    }
  }
  
  public void loadProperties(InputStream is) {
    if(sections.size() > 0) {
      sections.clear();
    }
    
    BufferedReader in = new BufferedReader(new InputStreamReader(is));
    String line;
    String sectionName = "none";
    boolean firstTime = true;
    
    loaded = false;
    
    try {
      while ((line = in.readLine()) != null) {
        if(line.startsWith("[")) {
          if(!firstTime) {
            sections.put(sectionName, currentSection);
          } else {
            firstTime = false;
          }
          sectionName = line.substring(1, line.indexOf("]"));
          currentSection = new Hashtable<String, String>();
        } else if(!line.equals("") && !line.startsWith("#") && !line.startsWith(";")) {
          int equals = line.indexOf("=");
          String key = line.substring(0, equals);
          String value = line.substring(equals + 1).trim();
          currentSection.put(key, value);
        }
        
        loaded = true;
      } // while
      sections.put(sectionName, currentSection);
      is.close();
    } catch(Exception e) {
    }
  }
  
  public void saveProperties(File file) {
    this.file = file;
    saveProperties();
  }
  
  public void saveProperties() {
    if(file == null) {
      return;
    }
    try {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      
      Object[] sectionList = sections.keySet().toArray();
      Arrays.sort(sectionList);
      
      for(int j = 0; j < sectionList.length; j++) {
        out.println("[" + sectionList[j].toString() + "]");
        currentSection = sections.get(sectionList[j].toString());
        Object[] keyList = currentSection.keySet().toArray();
        Arrays.sort(keyList);
        for(int i = 0; i < keyList.length; i++) {
          out.println(keyList[i] + "=" + currentSection.get(keyList[i].toString()));
        }
        out.println();
      }
      
      out.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public void debug() {
    // sections holen
    Enumeration sectionEnumeration = sections.keys();
    
    while (sectionEnumeration.hasMoreElements()) {
      String sectionName = sectionEnumeration.nextElement().toString();
      System.out.println("[" + sectionName + "]");
      
      Hashtable hwParameters = sections.get(sectionName);
      
      Enumeration properties = hwParameters.keys();
      while (properties.hasMoreElements()) {
        String key = properties.nextElement().toString();
        String value = hwParameters.get(key).toString();
        System.out.println(key + "=" + value);
      }
    }
  }
}
