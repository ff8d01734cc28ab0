/*
 * Holds per-folder state for one account: status messages, progress counts and the hover action,
 * all set by the summary panel, plus flags that computeState recalculates from the messages.
 */
package app.sendrecv;

import com.uvc.data.GroupFolderData;

import java.util.ArrayList;

import javax.swing.Action;

class FolderStatus {
  GroupFolderData folder;
  final ArrayList messages = new ArrayList(10);
  int progressTotal;
  int progressDone;
  Action progressAction;
  SummaryState state;
  boolean hasFailure;
  boolean hasWarning;
  boolean hasOutFailure;
  boolean hasOutWarning;
  boolean hasInbound;
  boolean hasOutbound;
  
  FolderStatus(GroupFolderData folder) {
    this.folder = folder;
  }
  
  /**
   * True when some message has incoming false and none of those messages has a warning.
   */
  boolean isReceiving() {
    return !hasWarning && hasOutbound;
  }
  
  boolean isSending() {
    return !hasOutWarning && hasInbound;
  }
  
}
