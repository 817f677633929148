/*
 * Keeps an INI-style text as a table of named sections, each a table of key/value strings, and
 * reads and writes it. A load replaces all sections with those parsed from a reader; the file and
 * name forms also remember the file, so the saveProperties forms without a file write back to it.
 * Saving prints the sections sorted by name, or numbers first, each with its keys sorted.
 */
package com.melvizo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Description: een bestand met inhoud zoals een ini-bestand, met
 * secties. Regels die met '#' of ';' beginnen zijn commentaar.
 */
public class INIHandler {
  /**
   * A Hashtable, so no section name, key or value may be null.
   */
  private Hashtable<String, Hashtable<String, String>> sections = new Hashtable<String, Hashtable<String, String>>();
  /**
   * The section being filled while loading; saving reuses it, leaving it on the last section
   * written.
   */
  private Hashtable<String, String> currentSection;
  /**
   * Target of the saves that take no file; set by the file loads and file saves, cleared by clear.
   */
  File file;

  public INIHandler() {
    super();
  }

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

  /**
   * Replaces a section of the same name, while the other addSection keeps an existing one.
   */
  public void addSection(String name, Hashtable<String, String> section) {
    sections.put(name, section);
  }

  public void addSection(Hashtable<String, String> section, String name) {
    if (!sections.containsKey(name)) {
      sections.put(name, section);
    }
  }

  public void removeSection(String name) {
    sections.remove(name);
  }

  public Hashtable<String, String> getProperties(String section) {
    return sections.get(section);
  }

  public String getProperty(String section, String name) {
    Hashtable<String, String> h = sections.get(section);
    return h == null ? null : h.get(name);
  }

  /**
   * The default comes back only when the key is absent; a key present with an empty value gives
   * "".
   */
  public String getProperty(String section, String name, String defaultValue) {
    String retval = defaultValue;
    Hashtable<String, String> h = sections.get(section);
    if (h != null && h.containsKey(name)) {
      retval = h.get(name);
    }
    return retval;
  }

  public void setProperty(String section, String key, String value) {
    Hashtable<String, String> htSection = sections.get(section);
    if (htSection == null) {
      htSection = new Hashtable<String, String>();
      addSection(section, htSection);
    }
    htSection.put(key, value);
  }

  public void loadProperties(String fname) {
    try {
      // Remembered before the existence check, so a missing file leaves the sections as they are
      // but still becomes the save target.
      file = new File(fname);
      if (!file.exists()) {
        return;
      }
      FileInputStream fis = new FileInputStream(file);
      loadProperties(fis);
      fis.close();
    } catch (Exception ex) {
      // ignore
    }
  }

  public void loadProperties(File f) {
    file = f;
    if (!file.exists()) {
      return;
    }
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      loadProperties(fis);
    } catch (Exception ex) {
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException ex1) {
        }
      }
    }
  }

  public void loadProperties(Reader r) {
    // Each load drops the sections already held, even when the reader is empty.
    if (sections.size() > 0) {
      sections.clear();
    }
    BufferedReader in = new BufferedReader(r);
    String line;
    String sectionName = "none";
    boolean first = true;
    try {
      while ((line = in.readLine()) != null) {
        int length = line.length();
        if (length > 0 && line.charAt(0) == '[') {
          // A section is stored only when the next header or the end of input comes, since its
          // table is filled line by line.
          if (!first) {
            sections.put(sectionName, currentSection);
          } else {
            first = false;
          }
          // The name is the text between '[' and the first ']': "[main] x" gives "main".
          sectionName = line.substring(1, line.indexOf("]"));
          currentSection = new Hashtable<String, String>();
          continue;
        } else if (length == 0 || line.charAt(0) == '#' || line.charAt(0) == ';') {
          continue; // empty line or comment
        }
        // Splits at the first '=' and trims only the value: "rate = 9600" gives key "rate " and
        // value "9600", "a=b=c" gives "a" and "b=c".
        int start = line.indexOf("=");
        String key = line.substring(0, start),
         val = line.substring(start + 1).trim();
        currentSection.put(key, val);
      }
      // If a line makes the loop throw, such as a key line with no '=', the catch ends the load
      // and this put is skipped: sections stored before stay, the one being read is lost.
      sections.put(sectionName, currentSection);
    } catch (Exception ex) {
      // doorgaan!
    }
  }

  public void loadProperties(InputStream is) {
    loadProperties(new InputStreamReader(is));
  }

  public boolean saveProperties(Writer w, boolean sortSectionsAsNumbers) {
    boolean result = false;
    if (w != null) {
      try {
        PrintWriter pw = new PrintWriter(w);

        String[] sec = sections.keySet().toArray(new String[0]);
        if (sortSectionsAsNumbers) {
          // Numeric names come first by value, then the rest in string order: {"10","2","main"}
          // gives 2, 10, main, where the plain sort gives 10, 2, main.
          Arrays.sort(sec, StringIntComparator.instance);
        } else {
          Arrays.sort(sec);
        }
        for (int i = 0; i < sec.length; i++) {
          pw.println("[" + sec[i].toString() + "]");
          currentSection = sections.get(sec[i].toString());
          Object[] keys = currentSection.keySet().toArray();
          Arrays.sort(keys);
          for (int j = 0; j < keys.length; j++) {
            pw.println(keys[j] + "=" + currentSection.get(keys[j].toString()));
          }
          pw.println();
        }
        result = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  public boolean saveProperties(boolean sortSectionsAsNumbers) {
    boolean result = false;
    try {
      // With no file remembered nothing is written and the result is false.
      if (file != null) {
        PrintWriter pw = new PrintWriter(new FileWriter(file));
        result = saveProperties(pw, sortSectionsAsNumbers);
        pw.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  public boolean saveProperties(File f, boolean sortSectionsAsNumbers) {
    file = f;
    return saveProperties(sortSectionsAsNumbers);
  }

  public boolean saveProperties(File f) {
    file = f;
    return saveProperties();
  }

  public boolean saveProperties() {
    return saveProperties(false);
  }

  public void debug() {
    // Prints in table order, which is unspecified, unlike the sorted saves.
    Enumeration e = sections.keys();
    while (e.hasMoreElements()) {
      String sname = e.nextElement().toString();
      System.out.println("[" + sname + "]");
      Hashtable sec = sections.get(sname);
      Enumeration en = sec.keys();
      while (en.hasMoreElements()) {
        String key = en.nextElement().toString();
        String val = sec.get(key).toString();
        System.out.println(key + "=" + val);
      }
    }

  }
}
