package app.broadcast;

import com.uvc.ClientSession;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import app.im.ChatGroup;
import media.session.BroadcastSender;
import protocol.MessageBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A broadcast of the user's audio or video, started from a chat line. While it runs it is
 * registered on the server with the media device's streams, so that the contacts' lists show
 * them; the members of the line are told to read their lists again when it starts and ends. A
 * member who receives it names its address and ports (command 72), stops (73) or asks who
 * receives it (74).
 */
public class BroadcastTarget {

	private final Object owner;
	private final ClientSession application;
	private final GlobalPoolInterface pool;
	private final BroadcastHolder holder;
	private BroadcastSender device;
	/** The user codes told of the broadcast. */
	private final ArrayList members = new ArrayList();
	/** The names of the members receiving it, by user code. */
	private final TreeMap attendees = new TreeMap();

	public BroadcastTarget(Object owner, ClientSession application, BroadcastHolder holder) {
		this.owner = owner;
		this.application = application;
		this.pool = application.getGlobalPool();
		this.holder = holder;
	}

	/** True when the broadcast belongs to line. */
	public boolean accepts(Object line) {
		return owner == line;
	}

	public Object getOwner() {
		return owner;
	}

	/**
	 * Starts the media device and registers the broadcast on the server (GV_UserBroadcastInfo_2):
	 * the address this computer has towards the server, router type 1 (the broadcaster answers
	 * for its attendees) and the device's streams. False when the server refused it.
	 */
	public boolean open() {
		device = new BroadcastSender(application.getMainWindow(), LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Start_Audio_or_Video..."), this::close);
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserBroadcastInfo_2", 5, null);
		proc.setParamValue(0, (short) 0);
		proc.setParamValue(1, application.getMyPeerAddress(pool.getConnection().getSocket().getInetAddress().getHostAddress()));
		proc.setParamValue(2, (short) 1);
		proc.setParamValue(3, (short) device.videoStreams);
		proc.setParamValue(4, (short) device.audioStreams);
		boolean registered = proc.executeSql(2) == 0;
		proc.close();
		if(!registered) {
			device.close();
		}
		return registered;
	}

	/**
	 * Tells the members in recipients (user codes separated by commas) not yet told that the
	 * broadcast runs.
	 */
	public void update(String recipients) {
		String[] codes = StringUtils.split(recipients, ',');
		for(int i = 0; i < codes.length; i++) {
			Integer code = Integer.valueOf(NumberUtils.parseInt(codes[i].trim(), 0));
			if(code.intValue() != 0 && !members.contains(code)) {
				members.add(code);
				application.getMessengerModule().getConnection().notifyListChanged(code.intValue());
			}
		}
	}

	/**
	 * A member's command: 72 "address\tport..." (a port for each stream, videos first) starts
	 * sending to it, 73 stops, 74 is answered with 74 naming the members who receive it.
	 */
	void handleCommand(MessageBuffer packet) {
		Integer code = Integer.valueOf(packet.getSrcUserIDCode());
		String[] fields = StringUtils.split(packet.text == null ? "" : packet.text, '\t');
		if(packet.getCmd() == 72 && fields.length > 1) {
			int[] ports = new int[fields.length - 1];
			for(int i = 0; i < ports.length; i++) {
				ports[i] = NumberUtils.parseInt(fields[i + 1], 0);
			}
			if(device.addReceiver(code, fields[0], ports)) {
				synchronized(attendees) {
					attendees.put(code, application.getMessengerModule().getUserInfoDataFromCode(code.intValue(), packet.getHandle()).getPreferredDisplayName());
				}
			}
		} else if(packet.getCmd() == 73) {
			device.removeReceiver(code);
			synchronized(attendees) {
				attendees.remove(code);
			}
		} else if(packet.getCmd() == 74) {
			StringBuilder names = new StringBuilder();
			synchronized(attendees) {
				for(Iterator it = attendees.values().iterator(); it.hasNext(); ) {
					names.append(names.length() > 0 ? ", " : "").append(it.next());
				}
			}
			MessageBuffer answer = new MessageBuffer("", "", pool.getUserIDCode(), code.intValue(), 74);
			answer.commandArgument = BroadcastHolder.ANSWER;
			ChatGroup.sendPacket(answer, names.toString(), false, pool.getConnection());
		}
	}

	/**
	 * Ends the broadcast: the device stops sending, the server forgets it and the members are
	 * told.
	 */
	public void close() {
		if(!holder.clear(this)) {
			return;
		}
		device.close();
		RemoteProcedureInterface proc = pool.getRemoteProcedure("GV_UserBroadcastInfo_2", 5, null);
		proc.setParamValue(0, (short) 2);
		proc.setParamValue(1, "");
		proc.setParamValue(2, (short) 0);
		proc.setParamValue(3, (short) 0);
		proc.setParamValue(4, (short) 0);
		proc.executeSql(2);
		proc.close();
		for(int i = 0; i < members.size(); i++) {
			application.getMessengerModule().getConnection().notifyListChanged(((Integer) members.get(i)).intValue());
		}
	}
}
