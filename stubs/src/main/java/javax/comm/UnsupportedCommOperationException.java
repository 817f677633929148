/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only the members that com.melvizo.comm calls. See README.md.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
  public UnsupportedCommOperationException(String message) {
    super(message);
  }
}
