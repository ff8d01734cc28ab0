/*
 * Runs filter rules over the inbox folders on a background thread: the static run hands a new
 * runner to the application's thread pool, and the runner walks the controller's folders, keeping
 * only IMAP inboxes and the built-in inbox.
 */
package app.filters.ui;

import app.messenger.ui.FolderNode;
import app.messenger.ui.MessageController;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;

import rules.FilterRule;

import java.util.Iterator;
import java.util.List;

/**
 * Applies filter rules to the messages already in the inbox folders, the rules before the other
 * rules, in the background.
 */
class RuleRunner implements Runnable
{
   final List rules;
   final List otherRules;
   final MessageController registry;

   private RuleRunner(List rules, List otherRules, MessageController registry)
   {
      this.rules = rules;
      this.otherRules = otherRules;
      this.registry = registry;
   }

   static void run(List rules, List otherRules, AbstractApplication app, MessageController registry)
   {
      app.getThreadPool().invokeInBackground(new RuleRunner(rules, otherRules, registry));
   }

   public void run()
   {
      for (Iterator it = registry.getFolders().iterator(); it.hasNext();)
      {
         FolderNode folder = (FolderNode)it.next();
         GroupFolderData data = folder.getFolderData();
         // The built-in inbox has folder code 0 and type 0.
         if (!data.isIMAPInboxFolder() && (data.getFolderCode() != 0 || data.getType() != 0))
            continue;
         // For each folder, every rule of the first list is run before any rule of the second.
         applyRules(rules, folder);
         applyRules(otherRules, folder);
      }
   }

   private void applyRules(List ruleList, FolderNode folder)
   {
      for (Iterator it = ruleList.iterator(); it.hasNext();)
      {
         FilterRule rule = (FilterRule)it.next();
         // Disabled rules are skipped; each enabled rule goes to the controller with null as the
         // third argument.
         if (rule.enabled)
            registry.runFilterRule(folder, rule, null);
      }
   }
}
