/*
 * Runs one filter rule's actions over a fixed array of messages on the calling thread, then fires
 * an optional callback. Each action in the rule's list is matched by its numeric type. Type 2 adds
 * a recipient built from the action's value, type 3 links every target under a message found by
 * the code parsed from the value, and type 7 reapplies each target's own edit flags. Other types
 * are skipped. A null target array skips every action but still runs the callback.
 */
package app.messenger.ui;

import rules.FilterAction;
import rules.FilterRule;
import com.uvc.data.MessageRecipientData;
import com.uvc.utils.NumberUtils;

import java.util.ArrayList;

/**
 * applies the actions of a FilterRule to the given messages,
 * then runs the callback
 */
class BatchActionTask implements Runnable {
    final MessageController panel;
    final MessageData[] targets;
    final FilterRule results;
    final Runnable callback;

    BatchActionTask(MessageController panel, MessageData[] targets, FilterRule results, Runnable callback) {
        this.panel = panel;
        this.targets = targets;
        this.results = results;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (targets != null) {
            // The raw action list is cast unchecked and walked in list order, so a later action
            // works on messages already changed by earlier ones.
            for (FilterAction j : (ArrayList<FilterAction>) results.actions) {
                switch (j.actionType) {
                    case 2:
                        for (int i = 0; i < targets.length; i++) {
                            // Each message gets its own new one-element recipient array carrying
                            // the action's value unchanged.
                            panel.applyRecipients(targets[i], new MessageRecipientData[]{new MessageRecipientData(5, 0, 0, j.value)}, false);
                        }
                        break;
                    case 3:
                        try {
                            // An unparseable value falls back to 0, and the lookup then runs with
                            // code 0.
                            int messageCode = NumberUtils.parseInt(j.value, 0);
                            MessageData ancestor = panel.findMessage(4, panel.session.getUserIDCode(), messageCode);
                            if (ancestor != null) {
                                for (int i = 0; i < targets.length; i++) {
                                    panel.linkMessage(targets[i], false, ancestor, false);
                                }
                            }
                        } catch (Throwable e) {
                        }
                        break;
                    case 7:
                        for (int i = 0; i < targets.length; i++) {
                            panel.applyEditFlags(targets[i], targets[i].editFlags);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Reached whether or not any actions ran.
        if (callback != null) {
            callback.run();
        }
    }

}
