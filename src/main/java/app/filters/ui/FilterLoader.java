/*
 * Runs two queries for the session's user and fills two lists handed in by the owner. It then
 * marks the owner's loadWaiter done. Rows from the first query become FilterCondition objects in
 * the first list, and rows from the second become FilterAction objects in the second. As a
 * Runnable it can run off the calling thread, and the loadWaiter flag is how the owner learns that
 * loading has ended.
 */
package app.filters.ui;

import rules.FilterAction;
import model.FilterCondition;
import shared.data.FilterQuery;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

import java.util.ArrayList;

class FilterLoader implements Runnable
{

    FilterLoader(FilterTableModel filtertablemodel, ArrayList _actions, ArrayList _filters)
    {
        owner = filtertablemodel;
        actions = _actions;
        filters = _filters;
    }

    public void run()
    {
        ResultSetInterface rsi = (new FilterQuery(1, owner.panel.session.getUserIDCode(), 100, owner.panel.application)).execute();
        if(rsi != null)
        {
            while(rsi.moveNext()) 
            {
                // Rows that fromResultSet turns into null are dropped rather than added.
                FilterCondition fc = FilterCondition.fromResultSet(rsi);
                if(fc != null)
                    actions.add(fc);
            }
            rsi.close();
        }
        ResultSetInterface rsi1 = (new FilterQuery(2, owner.panel.session.getUserIDCode(), 100, owner.panel.application)).execute();
        if(rsi1 != null)
        {
            while(rsi1.moveNext()) 
                try
                {
                    int conditionId = (int)rsi1.getLong(0);
                    int priority = (int)rsi1.getLong(1);
                    short statusCode = (short)rsi1.getShort(2);
                    String message = rsi1.getStringNoNull(3);
                    rsi1.getShort(4);
                    // A row whose condition id is zero is skipped without being added.
                    if(conditionId != 0)
                    {
                        FilterAction ma = new FilterAction(conditionId, priority, statusCode, message);
                        filters.add(ma);
                    }
                }
                catch(Throwable e)
                {
                    // A row that fails to read is logged and skipped, and later rows still load.
                    UVCLogger.log(e, "GV_SelectUserMessageFilterActions_420: " + e, false);
                }
            rsi1.close();
        }
        // Also reached when either query returns null, so waiters are released with whatever was
        // loaded.
        owner.loadWaiter.setDone(true);
    }

    final ArrayList actions;
    final ArrayList filters;
    final FilterTableModel owner;
}
