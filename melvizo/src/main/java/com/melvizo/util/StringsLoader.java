package com.melvizo.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Sets the public static String fields of a strings class from the keys
 * of a resource bundle.
 */
public class StringsLoader {

  private StringsLoader() {
  }

  public static void loadBundle(Class<?> stringsClass, String bundleName, Locale locale) {
    ResourceBundle bundle;
    try {
      bundle = ResourceBundle.getBundle(bundleName, locale);
    } catch (MissingResourceException ex) {
      return; // keep the built-in texts
    }
    for (Field field : stringsClass.getFields()) {
      int mod = field.getModifiers();
      if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == String.class
          && bundle.containsKey(field.getName())) {
        try {
          field.set(null, bundle.getString(field.getName()));
        } catch (IllegalAccessException ex) {
          // public field: does not happen
        }
      }
    }
  }
}
