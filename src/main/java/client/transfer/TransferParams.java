package client.transfer;

import com.uvc.core.ApplicationInterface.SocketType;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import app.filetransfer.TransferInfo;

import java.io.File;

/**
 * The fields of the file transfer commands of a chat line, read from and written to their text:
 * the offer (93), the answer to it (94/95) and the download request (96).
 */
public class TransferParams {

	public String transferKey = "";
	public String fileName = "";
	/** The length of the offered file. */
	public long sender;
	/** Where the other side is reached: "host:port/nonce" in a download request. */
	public String address = "";
	public int flags;
	public boolean proxied;
	public long resumeOffset;
	public SocketType socketType = SocketType.REGULAR;

	/**
	 * An offer (93): "V1\r<key>\r<name>\r<length>\r<1 if P2P>\r".
	 */
	public void parseCommand(String text) {
		String[] lines = StringUtils.split(text, '\r');
		transferKey = field(lines, 1);
		fileName = field(lines, 2);
		sender = parseLong(field(lines, 3), 0);
		socketType = NumberUtils.parseInt(field(lines, 4), 0) == 1 ? SocketType.P2P : SocketType.REGULAR;
	}

	/**
	 * An answer (94 accept, 95 decline): "V3\r<peer address>\r<key>\r<socket type>\t0\t..\r<tag>\r".
	 */
	public void parseOffer(String text) {
		String[] lines = StringUtils.split(text, '\r');
		address = field(lines, 1);
		transferKey = field(lines, 2);
		String[] options = StringUtils.split(field(lines, 3), '\t');
		int type = NumberUtils.parseInt(options.length > 0 ? options[0] : "", SocketType.REGULAR.ordinal());
		socketType = type >= 0 && type < SocketType.values().length ? SocketType.values()[type] : SocketType.REGULAR;
	}

	/**
	 * Checks an accepted offer against the sender's limits: a file over the proxy limit goes
	 * through the tunnel proxy only when nothing else is possible; flags take the chunk size.
	 */
	public void validateOffer(String text, long proxyLimit, long fileLength, int chunkSize) {
		parseOffer(text);
		proxied = socketType == SocketType.TUNNELPROXY;
		if(proxied && fileLength >= proxyLimit) {
			socketType = SocketType.REGULAR;
			proxied = false;
		}
		flags = chunkSize;
	}

	/**
	 * A download request (96): "V1\r<key>\r<name>\r<host:port/nonce>\r<flags>\r<socket type>\r<resume offset>\r".
	 */
	public void parseRequest(String text, int chunkSize) {
		String[] lines = StringUtils.split(text, '\r');
		transferKey = field(lines, 1);
		fileName = field(lines, 2);
		address = field(lines, 3);
		flags = NumberUtils.parseInt(field(lines, 4), chunkSize);
		int type = NumberUtils.parseInt(field(lines, 5), SocketType.REGULAR.ordinal());
		socketType = type >= 0 && type < SocketType.values().length ? SocketType.values()[type] : SocketType.REGULAR;
		resumeOffset = parseLong(field(lines, 6), 0);
	}

	/**
	 * The download request (96) for info: the receiver connects to address:port and names itself
	 * with nonce.
	 */
	public static String buildTransferRequest(TransferInfo info, File file, SocketType type, String address, int port, String nonce, int altPort, boolean proxied, boolean resume, long offset) {
		StringBuilder text = new StringBuilder("V1\r");
		text.append(info.getTransferKey()).append('\r');
		text.append(file.getName()).append('\r');
		text.append(address).append(':').append(port).append('/').append(nonce).append('\r');
		text.append(0).append('\r');
		text.append(type.ordinal()).append('\r');
		text.append(resume ? offset : 0).append('\r');
		return text.toString();
	}

	private static long parseLong(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String field(String[] lines, int index) {
		return index < lines.length ? lines[index] : "";
	}
}
