package app.messenger.ui;

/**
 *  Purpose: Apply the enabled filter rules to the given messages
 */
class FlagRefreshTask implements Runnable {


	final MessageData messages[];
	final FolderNode progress;
	final MessageController owner;


	/**
	 *  Purpose: Constructor
	 *
	 *@param  parent    controller that owns the filter rules
	 *@param  messages  messages to filter
	 *@param  progress  folder the messages belong to
	 */
	FlagRefreshTask(MessageController parent, MessageData messages[], FolderNode progress) {
		this.owner = parent;
		this.messages = messages;
		this.progress = progress;
	}


	/**
	 *  Purpose:  Run the filter rules
	 *
	 */
	public void run() {
		// The rules run before otherRules, each only when enabled, and all run on the same
		// messages with no callback.
		for (int i = 0; i < owner.rules.length; i++) {
			if (owner.rules[i].enabled) {
                MessageController.applyFilterRule(owner, owner.rules[i], messages, progress, null);
            }
		}
		for (int i = 0; i < owner.otherRules.length; i++) {
			if (owner.otherRules[i].enabled) {
                MessageController.applyFilterRule(owner, owner.otherRules[i], messages, progress, null);
            }
		}
	}
}
