/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves:
 * only the members that com.melvizo.comm calls. See README.md.
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
  public static final int DATA_AVAILABLE = 1;

  private final int eventType;

  public SerialPortEvent(SerialPort source, int eventType) {
    super(source);
    this.eventType = eventType;
  }

  public int getEventType() {
    return eventType;
  }
}
