package common.records;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.util.Date;

/**
 * A reply of the server's e-mail service: "V&lt;version&gt;\r&lt;response type&gt;\r..." with
 * \r-separated fields. A negative response type ("V1\r-1\r&lt;text&gt;") is a failure; its code
 * and status are then -1.
 */
public class ResponseRecord {

	/** The kind of server message (306, 307, 310, ...) the reply came as; -1 for none. */
	public final int messageType;
	public String[] fields;
	public int version;
	public int responseType;
	public int code;
	public int statusCode;
	public final Date receivedAt = new Date();

	/** A record without a reply: a failure when messageType is negative (a timeout). */
	public ResponseRecord(int messageType){
		this.messageType = messageType;
		this.fields = new String[0];
		this.responseType = -1;
		this.code = messageType < 0 ? messageType : 0;
		this.statusCode = code;
	}

	public ResponseRecord(int messageType, String responseData){
		this.messageType = messageType;
		this.fields = StringUtils.split(responseData, '\r');
		if(fields.length < 2){
			fields = new String[]{fields.length > 0 ? fields[0] : "", "-1"};
		}
		this.version = NumberUtils.parseInt(fields[0].startsWith("V") ? fields[0].substring(1) : fields[0], 0);
		this.responseType = NumberUtils.parseInt(fields[1], -1);
		if(responseType < 0){
			code = -1;
			statusCode = -1;
		}else{
			statusCode = fields.length > 3 ? NumberUtils.parseInt(fields[3], 0) : 0;
		}
	}
}
