/*
 * Runs once the font dialog closes. If the user accepted, it writes the chosen font and size index
 * into the owning panel and relabels the panel's font button.
 */
package app.filters.ui;

import com.uvc.gui.font.LoadResult;
import com.uvc.utils.LocaleUtils;

class FontDialogCallback implements Runnable {
  final LoadResult fontDialog;
  final MessageOptionsPanel owner;

  FontDialogCallback(MessageOptionsPanel owner, LoadResult fontDialog) {
    this.owner = owner;
    this.fontDialog = fontDialog;
  }

  public void run() {
    if (fontDialog.isAccepted()) {
      owner.font = fontDialog.getSelectedFont();
      owner.fontSizeIndex = fontDialog.getSelectedSizeIndex();
      // A null font still stores the new size index, but the button keeps its previous label.
      if (owner.font != null) {
          owner.fontButton.setText(LocaleUtils.getString(
                                               "Resources/Messenger/LocaleInfo", "Font") +
                             ": " +
                             owner.font.getName() + " " +
                             LoadResult.getSizeLabels()[owner.fontSizeIndex]);
      }
    }
  }
}
