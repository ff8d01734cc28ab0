/*
 * run reads the inbox categories, passes them to the category button and builds the list entries,
 * then blocks on two completion callbacks; runSwingUpdate afterwards puts the entries into the
 * category list, pushes the accounts to the summary panel and to every open window, refreshes the
 * owner, shows or hides the warning panel and finally signals completion.
 */
package app.messenger.ui;

import com.uvc.CompletionCallback;
import com.uvc.data.CategoryData;
import com.uvc.ui.BackgroundTask;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;

import app.sendrecv.SendRecvSummaryPanel;
import common.CategoryListItem;

import java.util.ArrayList;
import java.util.Iterator;

class CategoryLoadTask implements BackgroundTask
{
  public void run()
  {
    owner.categoryData = owner.application.getUserPreferenceData()
        .getCategoryData(CategoryData.ViewType.INBOX);

    owner.menus.categoryButton.setCategories(owner.categoryData);

    // Capacity is length + 1 because the localized "All" entry always sits at index 0, ahead of
    // one CategoryListItem per category; three categories give four entries.
    categories = new ArrayList<Object>(owner.categoryData.length + 1);
    categories.add(LocaleUtils.getString("Resources/LocaleInfo", "All"));
    for (int i = 0; i < owner.categoryData.length; i++)
      categories.add(new CategoryListItem(owner.categoryData[i], 16));

    // Waits up to 45000 ms, then up to 60000 ms; MailSettingsLoader marks owner.loadLock done
    // after it fills owner.accounts and owner.signatures, which runSwingUpdate reads.
    waiter.waitFor(45000);
    owner.loadLock.waitFor(60000);
  }

  public void runSwingUpdate()
  {
    // The flag is true only while the list contents and selection are replaced. It is cleared even
    // when categories is still null, in which case the list is left unchanged.
    owner.updatingCategories = true;
    if (categories != null)
    {
      owner.categoryList.setListData(categories.toArray());
      // Passing false to setSelectedValue reselects the stored listState without scrolling to it.
      owner.categoryList.setSelectedValue(owner.listState, false);
    }
    owner.updatingCategories = false;
    SendRecvSummaryPanel.setAccounts(owner.getAccounts());

    Iterator iter = owner.windows.iterator();
    while (iter.hasNext())
    {
      // The detail panel of each open window is cast to MessageDetailPanel, so any other panel
      // type throws ClassCastException here.
      WindowInterface w = (WindowInterface)iter.next();
      ((MessageDetailPanel)(w.getDetailPanel())).updateAccounts();
      ((MessageDetailPanel)(w.getDetailPanel())).updateSignatureMenu();
    }

    owner.refreshAll();

    // the warning panel (the vacation banner) is shown when any account's vacation responder is on
    boolean active = false;
    // The loop does not stop at the first match: active ends true when at least one account has
    // enabled set, and stays false for an empty array.
    for (int i = 0; i < owner.accounts.length; i++)
      if (owner.accounts[i].enabled) active = true;
    owner.warningPanel.setVisible(active);
    // Signalled last, after all UI updates are done.
    completion.setDone(true);
  }

  ArrayList categories;

  final MessageController owner;
  final CompletionCallback waiter, completion;

  CategoryLoadTask(MessageController controller, CompletionCallback waiter,
                   CompletionCallback completion)
  {
    owner = controller;
    this.waiter = waiter;
    this.completion = completion;
    categories = null;
  }
}
