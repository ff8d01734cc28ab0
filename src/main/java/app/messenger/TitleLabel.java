package app.messenger;

/**
 * Title label.
 */
class TitleLabel
{
    /** Group name */
    String name;
    /** Group index */
    int index;
    /** Description of this group */
    String description;
    /** Group flags */
    short flags;

    TitleLabel(final int groupIndex, final String groupName, final String groupDescription,
               final short groupFlags)
    {
        name = groupName;
        index = groupIndex;
        description = groupDescription;
        flags = groupFlags;
    }

    /**
     * Renders this title as a string.
     */

    @Override
    public String toString()
    {
        // Only the name is shown, escaped by toHtml before it goes into the markup; index,
        // description and flags are not rendered.
        return "<html><font color=gray><u>" + com.uvc.text.html.HtmlText.toHtml(name) + "</u></font></html>";
    }
}
