/*
 * One status line for a folder, with its direction and its error and warning flags as computeState
 * reads them, stamped with the time it was created.
 */
package app.sendrecv;

import java.util.Calendar;
import java.util.Date;

class StatusMessage {
  String text;
  Date time;
  boolean incoming;
  boolean error;
  boolean warning;
  StatusMessage(String text, 
                boolean incoming, 
                boolean error,
                boolean warning) {
    
    this.text = text;
    this.incoming = incoming;
    this.error = error;
    this.warning = warning;
    time = Calendar.getInstance().getTime();
  }
}
