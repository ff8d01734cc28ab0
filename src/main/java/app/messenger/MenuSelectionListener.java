/*
 * Refreshes a GroupPanel menu each time it is opened, with the MenuType fixed at construction
 * choosing which panel update receives the MenuEvent. Deselection and cancellation do nothing.
 */
package app.messenger;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class MenuSelectionListener implements MenuListener
{

    /**
     * A type matching none of the four branches, null included, makes menuSelected do nothing.
     */
    private MenuType menuType;
    final GroupPanel panel;

    MenuSelectionListener(GroupPanel messengermenus, MenuType menutype)
    {
        panel = messengermenus;
        menuType = menutype;
    }

    public void menuSelected(MenuEvent menuevent)
    {
        if(menuType == MenuType.SORTBYMENU)
            panel.updateSortMenuSelection(menuevent);
        else
        if(menuType == MenuType.DISPLAYNAMEMENU)
            panel.updateDisplayNameMenu(menuevent);
        else
        if(menuType == MenuType.OTHERMENU)
            panel.updateGroupMenuState(menuevent);
        else
        if(menuType == MenuType.GROUPBYMENU)
            panel.updateContactMenuState(menuevent);
    }

    public void menuDeselected(MenuEvent menuevent)
    {
    }

    public void menuCanceled(MenuEvent menuevent)
    {
    }
}
