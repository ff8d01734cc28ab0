/*
 * A status object that never reports busy and whose dispose does nothing.
 */
package app.sendrecv;

public class SyncStatus
{
  public boolean isBusy()
  {
    return false;
  }

  public void dispose()
  {
    ;
  }

}
