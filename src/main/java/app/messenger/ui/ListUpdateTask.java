package app.messenger.ui;

import rules.FilterRule;

import java.util.List;

/**
 * Background task that loads a folder's messages and applies one filter rule to them.
 */
class ListUpdateTask implements Runnable {

	final FolderNode folder;
	final FilterRule node;
	final Runnable callback;
	final MessageController owner;


	/**
	 *  Purpose: Constructor
	 *
	 *@param  folder    folder whose messages are filtered
	 *@param  ruleNode  filter rule to apply
	 *@param  callback  run after the rule has been applied
	 */
	ListUpdateTask(MessageController owner, FolderNode folder, FilterRule ruleNode, Runnable callback) {
		this.owner = owner;
		this.folder = folder;
		this.node = ruleNode;
		this.callback = callback;

	}


	/**
	 *  Purpose: Retrieve headers and apply filter rule.
	 *
	 */
	public void run() {

		List v = owner.loadMessages(folder.getFolderData(), false);
		// With no messages the rule is not applied and callback is never run.
		if (v.isEmpty()) {
            return;
        }
		MessageData msgs[] = (MessageData[]) v.toArray(new MessageData[v.size()]);
		MessageController.applyFilterRule(owner, node, msgs, folder, callback);
	}
}
