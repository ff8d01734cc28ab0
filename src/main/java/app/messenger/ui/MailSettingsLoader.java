/*
 * Fills fields of the MessageController by querying the current user's email accounts, the message
 * signatures and the trusted source names. Accounts and signatures are stored as arrays, which are
 * empty when a query returns no result set. owner.loadLock is marked done right after them, so
 * waiting tasks such as CategoryLoadTask can go on. Trusted sources are loaded afterwards while
 * the owner.trustedSources lock is held.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;

import app.data.EmailAccountQuery;
import app.data.MessageRuleQuery;
import com.uvc.mail.EmailAccount;

import java.util.ArrayList;

class MailSettingsLoader implements Runnable
{
  MailSettingsLoader(MessageController controller)
  {
    owner = controller;
  }

  public void run()
  {
    ArrayList<Object> accountList = new ArrayList<Object>();
    ResultSetInterface rs = new EmailAccountQuery(0, 0, owner.currentUser
        .getUserIDCode(), 0, owner.application).execute();
    if (rs != null)
    {
      while (rs.moveNext())
        {
          EmailAccount acc = new EmailAccount();
          // Rows for which fromResultSet returns false are skipped.
          if (acc.fromResultSet(rs)) accountList.add(acc);
        }
      rs.close();
    }
    owner.accounts = (EmailAccount[])accountList
        .toArray(new EmailAccount[accountList.size()]);

    ArrayList<Object> signatureList = new ArrayList<Object>();
    // The signature query is keyed by the global pool's user ID code, not by currentUser's.
    rs = new MessageRuleQuery(0, owner.application.getGlobalPool()
        .getUserIDCode(), owner.application).queryType();
    if (rs != null)
    {
      while (rs.moveNext())
        {
          MessageSignature signature = MessageSignature.fromResultSet(rs);
          if (signature != null) signatureList.add(signature);
        }
      rs.close();
    }
    owner.signatures = (MessageSignature[])signatureList
        .toArray(new MessageSignature[signatureList.size()]);

    // Released before the trusted sources load, so a task waiting on loadLock sees the accounts
    // and signatures but not necessarily the trusted source list.
    owner.loadLock.setDone(true);

    // The list is cleared and refilled inside one synchronized block, so code that synchronizes on
    // the same list never sees it half built.
    synchronized (owner.trustedSources)
    {
      owner.trustedSources.clear();
      rs = new MessageRuleQuery(1, owner.currentUser.getUserIDCode(),
          owner.application).queryType();
      if (rs != null)
      {
        while (rs.moveNext())
          {
            TrustedSource ts = TrustedSource.fromResultSet(rs);
            // only named entries of kind 0 are collected, without duplicates
            if (((ts != null) && (ts.name != null)
                 && (ts.name.length() != 0) && (ts.kind == 0)))
              {
                String name = ts.name.trim();
                if (!owner.trustedSources.contains(name))
                  owner.trustedSources.add(name);
              }
          }
        rs.close();
      }
    }
  }

  final MessageController owner;
}
