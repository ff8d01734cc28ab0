/*
 * Kinds of GroupPanel menus that MenuSelectionListener tells apart when refreshing.
 */
package app.messenger;

enum MenuType {
  SORTBYMENU,
  DISPLAYNAMEMENU,
  OTHERMENU,
  GROUPBYMENU
}
