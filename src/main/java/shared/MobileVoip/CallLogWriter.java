/*
 * Declares one method that records a single call log entry and returns a boolean.
 */
package shared.MobileVoip;

import java.util.Date;

public abstract interface CallLogWriter {
  public boolean insertCallLog(Date date, int type, String label, String from, String name, Long charge, Long duration);
}
