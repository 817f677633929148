package com.melvizo.util;

import java.util.Comparator;

/**
 * Orders section names that are numbers by their value, the others after them
 * in string order.
 */
public class StringIntComparator implements Comparator<String> {
  public static final StringIntComparator instance = new StringIntComparator();

  public int compare(String a, String b) {
    Long na = toNumber(a), nb = toNumber(b);
    if (na != null && nb != null) {
      return na.compareTo(nb);
    }
    if (na != null || nb != null) {
      return na != null ? -1 : 1;
    }
    return a.compareTo(b);
  }

  private static Long toNumber(String s) {
    try {
      return Long.valueOf(s.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
