/*
 * Parses one folder response record from the fields that ResponseRecord splits out. fields[1]
 * selects the layout. Type 1 holds a rank and code, type 2 a full folder description with parallel
 * lists, and type 3 progress. A failed response fills only the error values. The generic result
 * arrays messageCodes, messages and continuation are aliases of the parsed ids, labels and extras.
 */
package app.sendrecv;

import common.records.ResponseRecord;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

/**
 * Message store/folder list Record.
 * 
 */

public final class FolderRecord extends ResponseRecord
{
  /**
   * Type values 1, 2 and 3 are parsed. Any other value leaves every array empty, and only status
   * is set.
   */
  public int recordType = 0;
  public int parentId = 0;
  public int flags;
  public int mode;
  public int prefixType = 0;
  public String name = "";
  int threshold;
  int[] ids = new int[0];
  public int[] levels = new int[0];
  public int[] offsets = new int[0];
  public long[] timestamps = new long[0];
  int[] counts = new int[0];
  public String[] labels = new String[0];
  public String[] extras = new String[0];
  int rank;
  int start;
  int end;
  /**
   * The result of a relayed receive (replies 310/315): status -1 for a failure or timeout, the
   * mail server's result code and error text, the lines to show, and the codes of the stored,
   * attachment-carrying, deleted and changed messages. A progress record (type 3) gives
   * progressCurrent/progressTotal (its range). The server's e-mail service of the stand-in only
   * answers failures, which make the direct path run.
   */
  public int status = -1;
  public int resultCode;
  public String errorText = "";
  public String[] messages = new String[0];
  public int[] messageCodes = new int[0];
  public int[] attachmentCodes = new int[0];
  public int[] deletedCodes = new int[0];
  public int[] changedCodes = new int[0];
  public int byteCount;
  public String[] continuation = new String[0];
  public int progressCurrent;
  public int progressTotal;

  public FolderRecord(int recordCode, String responseData)
  {
    super(recordCode, responseData);
    recordType = NumberUtils.parseInt(fields[1], 0);
    // A negative responseType is a failure. fields[2] becomes the error text, or empty text when
    // there are only two fields, and every array stays empty.
    if (responseType < 0)
    {
      status = -1;
      resultCode = statusCode;
      errorText = fields.length > 2 ? fields[2] : "";
      return;
    }
    // On success a negative statusCode is reported as 0, so status is negative only on the failure
    // path or after the empty constructor.
    status = statusCode < 0 ? 0 : statusCode;
    if (recordType == 1)
    {
      rank = NumberUtils.parseInt(fields[2], 0);
      code = NumberUtils.parseInt(fields[3], 0);
    }
    if (recordType == 2)
    {
      parentId = NumberUtils.parseInt(fields[3], 0);
      code = NumberUtils.parseInt(fields[4], 0);
      threshold = NumberUtils.parseInt(fields[5], 0);
      flags = NumberUtils.parseInt(fields[6], 0);
      mode = NumberUtils.parseInt(fields[7], 0);

      // Fields 8 to 12 are comma lists, parsed entry by entry with 0 passed as the parse fallback.
      String[] all = StringUtils.split(fields[8], ',');
      ids = new int[all.length];
      for (int p = 0; p < ids.length; p++)
      {
        ids[p] = NumberUtils.parseInt(all[p], 0);
      }

      all = StringUtils.split(fields[9], ',');
      counts = new int[all.length];
      for (int p = 0; p < counts.length; p++)
      {
        counts[p] = NumberUtils.parseInt(all[p], 0);
      }

      all = StringUtils.split(fields[10], ',');
      levels = new int[all.length];
      for (int p = 0; p < levels.length; p++)
      {
        levels[p] = NumberUtils.parseInt(all[p], 0);
      }

      all = StringUtils.split(fields[11], ',');
      timestamps = new long[all.length];
      for (int p = 0; p < timestamps.length; p++)
      {
        timestamps[p] = NumberUtils.parseLong(all[p], 0);
      }

      all = StringUtils.split(fields[12], ',');
      offsets = new int[all.length];
      for (int p = 0; p < offsets.length; p++)
      {
        offsets[p] = NumberUtils.parseInt(all[p], 0);
      }

      name = fields[13];

      // a name of the form "E<digit>:?..." carries a prefix type
      if (name.length() > 4)
      {
        if ( (name.charAt(0) == 'E') &&
            (name.charAt(2) == ':'))
        {
          prefixType = NumberUtils.parseInt(name.substring(1, 2), 0);
          name = name.substring(4);
        }
      }

      // fields[14] holds the label count, clamped to the fields that follow. For example, with 17
      // fields and a count of 5, min(5, 17 - 15) gives 2 labels, read from fields 15 and 16. A
      // negative count gives none.
      int p = 14;
      int len = (int) NumberUtils.parseInt(fields[p++], 0);
      len = Math.max(0, Math.min(len, fields.length - p));
      labels = new String[len];
      for (int i = 0; i < len; i++)
      {
        labels[i] = fields[p++];
      }

      // The extras count sits right after the labels at fields[p], and the extras follow it. p is
      // not advanced past them. The same clamp applies, so 17 fields with p at 15 allow at most 1
      // extra.
      if (version >= 3)
      {
        len = (int) NumberUtils.parseInt(fields[p], 0);
        len = Math.max(0, Math.min(len, fields.length - p - 1));
        extras = new String[len];
        for (int i = 0; i < len; i++)
        {
          extras[i] = fields[p + 1 + i];
        }
      }

    }
    else if (recordType == 3)
    {
      // Type 3 is progress: start and end become progressCurrent and progressTotal. mode is read
      // only when fields[7] exists and is non-empty, otherwise it stays 0.
      parentId = NumberUtils.parseInt(fields[3], 0);
      start = NumberUtils.parseInt(fields[4], 0);
      end = NumberUtils.parseInt(fields[5], 0);
      flags = NumberUtils.parseInt(fields[6], 0);
      if ( (fields.length > 7) &&
          (fields[7].length() > 0))
      {
        mode = NumberUtils.parseInt(fields[7], 0);
      }
      progressCurrent = start;
      progressTotal = end;
    }
    // The arrays are shared, not copied. For types 1 and 3 they are the empty initial arrays.
    messageCodes = ids;
    messages = labels;
    continuation = extras;
  }

  /**
   * Builds a record with nothing parsed: status -1, empty strings and arrays.
   */
  public FolderRecord(int recordCode)
  {
    super(recordCode);
  }

}
