/*
 * computes the display styling for one message row in a table. The text style (colour and bold)
 * comes from the message's extended flags, its expiry and offline state, its categories and its
 * unread state. Date cells also get a sort value, recipient cells get their text and category
 * cells get an icon. selectStyle is the shared step behind the date and category builders, and
 * buildDateStyle can keep its result in cachedStyle until clearCache is called.
 */
package app.messenger.ui;

import com.uvc.data.CategoryData;
import com.uvc.data.MessageRecipientData;
import com.uvc.ui.table.CellIcon;
import com.uvc.ui.table.CellValue;
import com.uvc.gui.table.CellData;
import com.uvc.gui.table.CellListener;
import com.uvc.utils.Utils;

import java.awt.Color;
import java.text.DateFormat;
import java.util.Date;

public final class MessageRowStyle implements CellData {
    CellValue cachedStyle;
    CellValue secondaryStyle;
    public MessageData message;

    /**
     * shared style instances that selectStyle returns directly, so callers must copy them before
     * changing any field.
     */
    final static CellIcon defaultStyle = new CellIcon(null, null);
    final static CellIcon boldStyle = new CellIcon(null, null, null, null, true, true);
    final static CellIcon redStyle = new CellIcon(null, Color.red, null, null, false, true);
    final static CellIcon redBoldStyle = new CellIcon(null, Color.red, null, null, true, true);
    final static CellIcon grayStyle = new CellIcon(null, Color.lightGray, null, null, false, true);
    final static CellIcon grayBoldStyle = new CellIcon(null, Color.lightGray, null, null, true, true);
    /**
     * sort value for a null date, so undated rows sort as time zero, before every later date.
     */
    static Date epoch = new Date(0);

    public MessageRowStyle(MessageData msg, CellListener owner) {
        this.message = msg;
    }

    void clearCache() {
        cachedStyle = null;
    }

    public String toString() {
        return message.toString();
    }

    CellValue buildDateStyle(Date date, DateFormat timeFormat, DateFormat dateFormat, DateFormat dateTimeFormat, boolean disableDisplayFormat, boolean createPersistentStyle, CategoryData[] categories) {
        // with createPersistentStyle set, the first result is cached and returned on later calls
        // whatever arguments are passed, until clearCache resets it.
        if (createPersistentStyle && this.cachedStyle != null) {
            return cachedStyle;
        }

        CellValue cv = new CellValue("", selectStyle(categories), "");
        cv.text = Utils.formatDate(date, timeFormat, dateFormat, dateTimeFormat, false, disableDisplayFormat);
        cv.sortValue = date != null ? date : epoch;
        if (createPersistentStyle) {
            cachedStyle = cv;
        }
        return cv;
    }

    void applyRecipients(MessageRecipientData[] values, CellValue cv) {
        String str = MessageRecipientData.getRecipientStr(values, false);
        // a null recipient string leaves the cell's existing text as it is.
        if (str == null) {
            return;
        }
        cv.text = str;
    }

    void applyCategories(CellValue cv, CategoryData[] categories) {
        CellIcon baseStyle = selectStyle(categories);
        if (message.categoryLinks == null || message.categoryLinks.length() == 0) {
            cv.style = baseStyle;
            return;
        } else {
            // the base style is copied before the icon is set, because selectStyle may return one
            // of the shared static styles.
            cv.style = new CellIcon(baseStyle);
        }

        CategoryData[] msgCategories = CategoryData.getCagoriesFromString(categories, message.categoryLinks, false);
        cv.style.icon = CategoryData.getIcon(msgCategories, 60, 16);
    }

    Color pickColor(Color baseBackground, boolean dateStyle, boolean ignoreCategoryColor, CategoryData[] categories) {
        // order for date cells: ignoreCategoryColor returns the background, then flagged gives
        // red; without categories read messages give gray and unread ones keep the background;
        // with categories the first matched colour is used, or gray if none match.
        if (dateStyle) {
            if (ignoreCategoryColor) {
                return baseBackground;
            }
            if (message.isFlagged()) {
                return Color.RED;
            }

            if (message.categoryLinks == null || message.categoryLinks.length() <= 0) {
                return message.isUnread() ? baseBackground : Color.GRAY;
            } else {
                CategoryData[] msgCategories = CategoryData.getCagoriesFromString(categories, message.categoryLinks, false);
                return msgCategories.length > 0 ? msgCategories[0].color : Color.GRAY;
            }
        } else if (!message.hasExpiry && MessageData.application.getGlobalPool().isWorkingOffline()) {
            return Color.lightGray;
        } else {
            return baseBackground;
        }
    }

    CellIcon selectStyle(CategoryData[] categories) {
        CellIcon base = defaultStyle;
        // precedence: the flag bit tested here gives red, then no expiry while offline gives light
        // gray, then the first category colour, then plain; in each case an unread message becomes
        // bold.
        if ((message.extendedFlags & 0x2000) > 0) {
            base = redStyle;
            if (message.isUnread()) {
                base = redBoldStyle;
            }
        } else if (!message.hasExpiry && MessageData.application.getGlobalPool().isWorkingOffline()) {
            base = grayStyle;
            if (message.isUnread()) {
                base = grayBoldStyle;
            }
        } else if (message.categoryLinks != null && message.categoryLinks.length() > 0) {
            CategoryData[] msgCategories = CategoryData.getCagoriesFromString(categories, message.categoryLinks, false);
            // a new CellIcon is built here because foreground and bold are changed on it.
            base = new CellIcon(null, null);
            if (msgCategories.length > 0) {
                base.foreground = msgCategories[0].color;
            }
            if (message.isUnread()) {
                base.bold = true;
            }
        } else if (message.isUnread()) {
            base = boldStyle;
        }
        return base;
    }

    public Object getData() {
        return null;
    }

    public CellListener getListener() {
        return null;
    }


}
