/*
 * Rebuilds the priority popup each time it opens, with one item for each priority level 0, 1 and
 * 2, labelled from the MessagePriorityText array. Each item's action is named PriorityAction plus
 * its level and targets the dialog. The item matching the dialog's current priority is selected.
 */
package app.messenger.ui;

import com.uvc.gui.ActionFactory;
import com.uvc.gui.ContextMenu;
import com.uvc.gui.PriorityMenuItem;

import resources.LocaleBundles;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PriorityMenuListener implements PopupMenuListener
{
	final ContextMenu menu;
	final MessageDetailPanel dialog;

	PriorityMenuListener( MessageDetailPanel dialog, final ContextMenu contextMenu )
	{
		this.dialog = dialog;
		menu = contextMenu;
	}

	public void popupMenuWillBecomeVisible( PopupMenuEvent evt )
	{
		// Clearing first keeps the menu at three items however often it opens; a priority outside
		// 0 to 2 leaves no item selected.
		menu.removeAll();
		PriorityMenuItem item = new PriorityMenuItem( ActionFactory.createAction( null, (LocaleBundles.getStringArray( "MessagePriorityText" ))[0], "PriorityAction0", dialog ) );
    	item.setSelected( dialog.priority == 0 );
        menu.add( item );  

    	item = new PriorityMenuItem( ActionFactory.createAction( null, (LocaleBundles.getStringArray( "MessagePriorityText" ))[1], "PriorityAction1", dialog ) );
    	item.setSelected( dialog.priority == 1 );
        menu.add( item );  

    	item = new PriorityMenuItem( ActionFactory.createAction( null, (LocaleBundles.getStringArray( "MessagePriorityText" ))[2], "PriorityAction2", dialog ) );
    	item.setSelected( dialog.priority == 2 );
        menu.add( item );  
	}

	public void popupMenuCanceled( PopupMenuEvent evt )
	{
	}

	public void popupMenuWillBecomeInvisible( PopupMenuEvent evt )
	{
	}
}
