/*
 * Value object for one message signature. fromResultSet builds it from a single row by reading
 * eight columns by position. It returns null either when the row's id is 0 or when any read fails,
 * so callers get either a filled object or null. toString exposes the display name for list
 * rendering.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

public class MessageSignature {

    public static final int TYPE_PRIMARY = 1;
    public static final int TYPE_SECONDARY = 2;

    public int signatureId;
	public int kind;
    public int ownerId;
    public String displayName;
    public String signatureText;
    public int status;
    public int flags;
    public boolean isDefault;

    public MessageSignature(final int signatureId, final int kind, final int ownerId,
                            final String displayName, final String signatureText,
                            final int status, final int flags)
    {
        this.signatureId    = signatureId;
        this.kind           = kind;
        this.ownerId        = ownerId;
        this.displayName    = displayName;
        this.signatureText  = signatureText;
        this.status         = status;
        this.flags          = flags;
    }

    /**
     * Swing lists and combo boxes render items through toString, so they show the display name
     * rather than the object identity.
     */
    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Returns a MessageSignature object from a result set.
     * @param sigRs the result set from the SelectUserMessageSignatures stored procedure
     * @return a new MessageSignature object containing the result set data, or null
     */
    public static MessageSignature fromResultSet(final ResultSetInterface sigRs) {
        int sigId;
        try {
            sigId = sigRs.getLong(0);
            sigRs.getLong(1);
            int sigKind = sigRs.getShort(2);
            int ownerId = sigRs.getLong(3);
            String displayName = sigRs.getString(4);
            String signatureText = sigRs.getString(5);
            int status = sigRs.getShort(6);
            int flags = sigRs.getShort(7);
            // All columns are read before this check, so a read failure on any column reaches the
            // catch even when the id would have been 0.
            if (sigId == 0)
                return null;
            else {
                return new MessageSignature(sigId, sigKind, ownerId, displayName, signatureText, status, flags);
            }
        } catch (Throwable e) {
            UVCLogger.log(e, "SelectUserMessageSignatures: " + e, false); // $NON-NLS$
        }
        return null;
    }

}
