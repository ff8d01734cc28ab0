/*
 * Holds one trusted-source row: id, kind, status, parent id, name and sort order. Neither creation
 * path sets enabled, so it stays false.
 */
package app.messenger.ui;

import com.uvc.database.ResultSetInterface;
import com.uvc.utils.UVCLogger;

public class TrustedSource
  {
    public int id;
    public short kind;
    public short status;
    public int parentId;
    public String name;
    public short sortOrder;
    public boolean enabled;

    /**
     * Kind, status and sort order are narrowed to short, so values outside that range wrap; for
     * example, 40000 becomes -25536.
     */
    public TrustedSource(int aId,int aType,int aStatus,int aParentId,String aName,
        int aSortOrder)
    {
      this.id=aId;
      this.kind=(short)aType;
      this.status=(short)aStatus;
      this.parentId=aParentId;
      this.name=aName;
      this.sortOrder=(short)aSortOrder;
    }

    public static TrustedSource fromResultSet(ResultSetInterface rs)
    {
        try
        {
            int id=rs.getLong(0);
            int type=rs.getShort(1);
            int status=rs.getShort(2);
            int parentId=rs.getLong(3);
            String name=rs.getString(4);
            int sortOrder=rs.getShort(5);

            // An id of 0 yields null, and any error while reading the columns is logged and also
            // yields null, so callers must check for null.
            if(id==0) return null;
            TrustedSource ret=new TrustedSource(id,type,status,parentId,name,sortOrder);
            return ret;
        }
        catch(Throwable e)
        {
            UVCLogger.logException(e,"SelectTrustedSourceData: "+e,false);
            return null;
        }
    }

    public String toString()
    {
      // Displays as its name wherever the object is shown as text.
      return name;
    }
  }
