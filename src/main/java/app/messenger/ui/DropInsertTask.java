package app.messenger.ui;

import com.uvc.utils.UVCLogger;

/**
 * a task object that removes a recipient from one field and inserts into another
 */

class DropInsertTask implements Runnable {
    final ChipTransferable transferable;
    final boolean forceCopy;
    final RecipientDropTarget target;

    DropInsertTask(RecipientDropTarget target, ChipTransferable transferable, boolean forceCopy) {
        this.target = target;
        this.transferable = transferable;
        this.forceCopy = forceCopy;
    }

    public void run() {
        //resolve the recipient text; on a move remove it from the source, otherwise insert a copy of the chip
        RecipientChip chip = transferable.chip;
        // The tooltip text is used unless the action has a recipient, whose toString(true) then
        // takes precedence.
        String txtToRemove = chip.getToolTipText();
        if (chip.getAction() instanceof RecipientAction) {
            RecipientAction action = (RecipientAction) chip.getAction();
            if (action.getRecipient() != null){
                txtToRemove = action.getRecipient().toString(true);
            }
        }

        // On a move that removed the text from its source, the original chip instance is
        // reinserted. Otherwise a duplicate is inserted and the source is left unchanged.
        if (forceCopy || !target.removeRecipientText(transferable.chip, txtToRemove)) {
            chip = transferable.chip.duplicate();
        }
        try {
            int len = target.getTextComponent().getDocument().getLength();
            if (len > 0) {
                // The separator goes in only when the target field already has content.
                target.getTextComponent().getDocument().insertString(len, RecipientChip.getSeparator(), null);
            }
            target.addRecipient(chip, txtToRemove);
        } catch (Throwable e) {
            UVCLogger.log(e, null, true);
        }
    }
}
