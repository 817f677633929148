package com.melvizo.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

  /**
   *@description A custom file filter which allows the specification of
   *             acceptable file extensions and whether directories are accepted.
   */
  public class CustomFileFilter
    extends FileFilter
    implements java.io.FileFilter {

    /**
     * The Set of accepted extensions.
     */
    private Set<String> filterSet;
    /**
     * The file filter's description.
     */
    private String description = "Files";
    /**
     * Flag for accepting directories in the file list or not.
     */
    private boolean acceptDirs;

    /**
     *@description Creates a new CustomFileFilter instance
     *@param       filter      The filter.
     *@param       description The filter's description.
     */
    public CustomFileFilter(String filter, String description) {
      this(filter, description, true);
    }

    /**
     *@description Creates a new CustomFileFilter instance.
     *@param       filter      The filter.
     *@param       description The file description.
     *@param       acceptDirs  Accept directories in file list or not?
     */
    public CustomFileFilter(String filter, String description, boolean acceptDirs) {
      filterSet = getExtensions(filter);
      this.description = description;
      this.acceptDirs = acceptDirs;
    }

    /**
     *@description Determine the extensions of the filter.
     *@param       filter A filter string separated by spaces.
     *@return      A HashSet of all extensions.
     *@throws      Nothing
     */
    private Set<String> getExtensions(String filter) {
      Set<String> hs = new HashSet<String>();
      StringTokenizer st = new StringTokenizer(filter, " ");

      while (st.hasMoreTokens()) {
        hs.add(st.nextToken());
      }

      return hs;
    }


    /**
     *@description Accepts an appropriate file or not.
     *@param       f The file to check
     *@return      Accepts the file or not
     */
    public boolean accept(File f) {
      if (acceptDirs && f.isDirectory()) {
        return true;
      }

      String extension = getExtension(f);

      if (f.isFile() && (extension != null) && filterSet.contains(extension)) {
        return true;
      }

      return false;
    }

    /**
     *@description standard description method.
     *@return The description
     *@throws Nothing
     */
    public String getDescription() {
      return description;
    }

    /**
     *@description Useful method for determine a file's extension.
     *@param       f Represents the file which extension should be returned.
     *@return      The lower-case file extension or <code>null</code> when the
     *             file doesn't have an extension.
     *@throws      Nothing.
     */
    private String getExtension(File f) {
      String ext = null;
      String s = f.getName();
      int i = s.lastIndexOf('.');

      if (i > 0 && i < s.length() - 1) {
        ext = s.substring(i + 1).toLowerCase();
      }

      return ext;
    }
  }
