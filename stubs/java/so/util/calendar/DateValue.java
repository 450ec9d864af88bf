/* Stand-in for the host's calendar: a date value. */
package so.util.calendar;

import java.util.Date;

public class DateValue extends Date {
  public DateValue(long time) {
    super(time);
  }
}
