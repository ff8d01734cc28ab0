/*
 * STAND-IN: the groupware server, which can't be had. It hosts the groupware database in H2 (a
 * TCP server on loopback, tables and GV_ procedures from groupware.sql), signs users in and
 * relays realtime packets between them by user code. Its e-mail service (user 309374) answers
 * every request with a failure reply, so that clients take their direct mail path; its notice
 * service (user 309370) passes sharing changes on to the contact they name. When a user's
 * connection ends, the user's accepted contacts get an offline packet. It hosts chat lines: a
 * line asked for gets an id and its invited user an invitation, and the line's packets go to its
 * members. It answers the router probes of a broadcast receive (UDP on loopback ports 6950-6969,
 * opened when a client first looks up a broadcast's host) over the user's connection. With
 * --mail it also starts GreenMail on loopback with a mail account for each user. A stored
 * message that its sender sends on reaches each user it is addressed to, who keeps a copy in the
 * Inbox.
 *
 * Arguments: [--port N] [--mail] user:password ...   (users get codes 1001, 1002, ...)
 */
package groupware.server;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import protocol.MessageBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class GroupwareServer {

	/** The server-side e-mail service. */
	public static final int MAIL_SERVICE_USER = 309374;
	/**
	 * The server's change-notice service: a sharing change "V2\r<event>\r...\r<contactCode>\r"
	 * sent to it goes on to that contact, from the sender.
	 */
	public static final int NOTICE_SERVICE_USER = 309370;

	private static int instances;
	/** The servers of this process by database name (as DATABASE() gives it). */
	private static final Map running = new ConcurrentHashMap();

	private final String databaseName = "mem:groupware" + (++instances);
	private final String databasePassword = UUID.randomUUID().toString();
	private final Server databaseServer;
	private final Connection database;
	private final ServerSocket relaySocket;
	private final Map clients = new ConcurrentHashMap();
	/** The UDP ports of the router probes: 6950 + 2i for video streams, 6960 + 2i for audio ones. */
	private final List probeSockets = new ArrayList();
	/** Each user's database password by user code; the user's login is U<code>. */
	private final Map databasePasswords = new ConcurrentHashMap();
	private GreenMail mailServer;
	/** The open chat lines, "user:id" of the user who opened one, with the codes of its members. */
	private final Map chatLines = new ConcurrentHashMap();
	private final java.util.concurrent.atomic.AtomicInteger lastChatLineId = new java.util.concurrent.atomic.AtomicInteger();

	/**
	 * Starts the database and the relay on loopback; port 0 takes a free port. users holds
	 * "name:password" entries.
	 */
	public GroupwareServer(int port, String[] users) throws SQLException, IOException{
		System.setProperty("h2.bindAddress", "127.0.0.1");
		database = DriverManager.getConnection("jdbc:h2:" + databaseName + ";DB_CLOSE_DELAY=-1", "sa", databasePassword);
		RunScript.execute(database, new InputStreamReader(GroupwareServer.class.getResourceAsStream("groupware.sql"), StandardCharsets.UTF_8));
		try(PreparedStatement insert = database.prepareStatement("INSERT INTO Users (Code, Name, Password, Level) VALUES (?, ?, ?, 0)")){
			for(int i = 0; i < users.length; i++){
				int colon = users[i].indexOf(':');
				insert.setInt(1, 1001 + i);
				insert.setString(2, users[i].substring(0, colon));
				insert.setString(3, users[i].substring(colon + 1));
				insert.executeUpdate();
				String password = UUID.randomUUID().toString();
				try(PreparedStatement createUser = database.prepareStatement("CREATE USER U" + (1001 + i) + " PASSWORD ? ADMIN")){
					createUser.setString(1, password);
					createUser.execute();
				}
				databasePasswords.put(Integer.valueOf(1001 + i), password);
			}
		}
		databaseServer = Server.createTcpServer("-tcpPort", "0").start();
		relaySocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptClients, "Relay");
		acceptor.setDaemon(true);
		acceptor.start();
		running.put(databaseName.substring(4).toUpperCase(), this);
	}

	/**
	 * Opens the probe ports of the server of database (once), when a client looks up a broadcast's
	 * host (GV_SelectBroadcastInfo_2) and is about to probe them.
	 */
	static void openProbePorts(String database){
		GroupwareServer server = (GroupwareServer) running.get(database);
		if(server == null){
			return;
		}
		synchronized(server.probeSockets){
			for(int probePort = 6950 + server.probeSockets.size() * 2; probePort < 6970; probePort += 2){
				try{
					DatagramSocket probeSocket = new DatagramSocket(probePort, InetAddress.getLoopbackAddress());
					server.probeSockets.add(probeSocket);
					Thread prober = new Thread(() -> server.answerProbes(probeSocket), "Router probe");
					prober.setDaemon(true);
					prober.start();
				}catch(IOException e){
					// in use by another program: probes to it go unanswered and the client goes on
					return;
				}
			}
		}
	}

	public int getPort(){
		return relaySocket.getLocalPort();
	}

	/**
	 * Starts GreenMail on free loopback ports with one mail account, name@localhost, for each
	 * user.
	 */
	public GreenMail startMail() throws SQLException{
		mailServer = new GreenMail(new ServerSetup[]{
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
			new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
		mailServer.start();
		synchronized(database){
			try(ResultSet rs = database.createStatement().executeQuery("SELECT Name, Password FROM Users")){
				while(rs.next()){
					mailServer.setUser(rs.getString(1) + "@localhost", rs.getString(1), rs.getString(2));
				}
			}
			database.createStatement().executeUpdate("UPDATE Users SET EmailAddress = CONCAT(Name, '@localhost')");
		}
		return mailServer;
	}

	public void stop() throws IOException{
		relaySocket.close();
		running.remove(databaseName.substring(4).toUpperCase());
		synchronized(probeSockets){
			for(int i = 0; i < probeSockets.size(); i++){
				((DatagramSocket) probeSockets.get(i)).close();
			}
			probeSockets.clear();
		}
		databaseServer.stop();
		if(mailServer != null){
			mailServer.stop();
		}
	}

	private void acceptClients(){
		try{
			while(true){
				Socket socket = relaySocket.accept();
				Thread client = new Thread(() -> serve(socket), "Relay client");
				client.setDaemon(true);
				client.start();
			}
		}catch(IOException e){
			// the server was stopped
		}
	}

	/**
	 * Signs the client in (name and password in; user code, the database's address, the user's
	 * own database login, so that the procedures know their caller, and the server's time out, or
	 * code 0 when refused), then relays its packets and answers its keep-alives. The user counts
	 * as present (Users.Presence 55) until the connection ends.
	 */
	private void serve(Socket socket){
		int userCode = 0;
		DataOutputStream out = null;
		try{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			String name = in.readUTF();
			String password = in.readUTF();
			synchronized(database){
				try(PreparedStatement stmt = database.prepareStatement("SELECT Code FROM Users WHERE Name = ? AND Password = ?")){
					stmt.setString(1, name);
					stmt.setString(2, password);
					ResultSet rs = stmt.executeQuery();
					userCode = rs.next() ? rs.getInt(1) : 0;
				}
			}
			out.writeInt(userCode);
			if(userCode == 0){
				out.flush();
				socket.close();
				return;
			}
			out.writeInt(databaseServer.getPort());
			out.writeUTF(databaseName);
			out.writeUTF("U" + userCode);
			out.writeUTF((String) databasePasswords.get(Integer.valueOf(userCode)));
			out.writeLong(System.currentTimeMillis());
			out.flush();
			clients.put(Integer.valueOf(userCode), out);
			setPresence(userCode, 55);
			while(true){
				MessageBuffer packet = MessageBuffer.read(in);
				packet.srcUserIdCode = userCode;
				if(packet.code == 100){
					MessageBuffer reply = new MessageBuffer("", "", 0, userCode, 0);
					reply.code = 100;
					deliver(reply);
				}else if(packet.destUserIdCode == MAIL_SERVICE_USER){
					MessageBuffer reply = new MessageBuffer("", "", MAIL_SERVICE_USER, userCode, packet.cmd, 0, (byte) 0, (byte) 0, 0, packet.version);
					reply.code = packet.code;
					reply.text = "V1\r-1\rThe server's e-mail service is not available.\r";
					deliver(reply);
				}else if(packet.destUserIdCode == NOTICE_SERVICE_USER){
					String[] fields = packet.text == null ? new String[0] : packet.text.split("\r");
					if(fields.length > 3 && fields[0].equals("V2") && fields[3].matches("\\d+")){
						packet.destUserIdCode = Integer.parseInt(fields[3]);
						deliver(packet);
					}
				}else if(packet.channelId == 0 && (packet.cmd == 10 || packet.cmd == 17) && packet.destUserIdCode != 0){
					openChatLine(packet);
				}else if(packet.channelId != 0){
					relayChatLine(packet);
				}else if(packet.messageCode != 0){
					deliverMessage(packet);
				}else{
					deliver(packet);
				}
			}
		}catch(IOException | SQLException e){
			// the client went away
		}finally{
			if(userCode != 0 && clients.remove(Integer.valueOf(userCode), out)){
				signedOut(userCode);
			}
		}
	}

	private void setPresence(int userCode, int presence) throws SQLException{
		synchronized(database){
			try(PreparedStatement stmt = database.prepareStatement("UPDATE Users SET Presence = ? WHERE Code = ?")){
				stmt.setInt(1, presence);
				stmt.setInt(2, userCode);
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * Marks the user absent, ends the user's broadcast and sends each signed-in user who has the
	 * user as an accepted contact an offline packet (command 51) from the user.
	 */
	private void signedOut(int userCode){
		leaveChatLines(userCode);
		try{
			setPresence(userCode, 51);
			List watchers = new ArrayList();
			synchronized(database){
				try(PreparedStatement stmt = database.prepareStatement("DELETE FROM User_BroadcastInfo WHERE UserCode = ?")){
					stmt.setInt(1, userCode);
					stmt.executeUpdate();
				}
				try(PreparedStatement stmt = database.prepareStatement("SELECT UserCode FROM User_ChatContactPermissions WHERE ContactCode = ? AND Status = 0")){
					stmt.setInt(1, userCode);
					ResultSet rs = stmt.executeQuery();
					while(rs.next()){
						watchers.add(Integer.valueOf(rs.getInt(1)));
					}
				}
			}
			for(int i = 0; i < watchers.size(); i++){
				MessageBuffer offline = new MessageBuffer("", "", userCode, ((Integer) watchers.get(i)).intValue(), 51);
				offline.code = 200;
				deliver(offline);
			}
		}catch(SQLException e){
			// the server was stopped
		}
	}

	/**
	 * A chat line asked for by the sender for the destination user (command 10 or 17): the
	 * sender gets the line's id back in a packet of the same command from that user, and that
	 * user an invitation (command 13) into the line; command 21 tells the sender that the user is
	 * not signed in.
	 */
	private void openChatLine(MessageBuffer request){
		int owner = request.srcUserIdCode;
		if(!clients.containsKey(Integer.valueOf(request.destUserIdCode))){
			MessageBuffer failed = new MessageBuffer("", request.senderName, request.destUserIdCode, owner, 21, 0, 0, 0, 0, 4, 16);
			failed.code = 200;
			deliver(failed);
			return;
		}
		int id = lastChatLineId.incrementAndGet();
		java.util.Set members = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet());
		members.add(Integer.valueOf(owner));
		chatLines.put(owner + ":" + id, members);
		MessageBuffer reply = new MessageBuffer("", "", request.destUserIdCode, owner, request.cmd, 0, 0, owner, id, 4, 16);
		reply.code = 200;
		reply.text = "V2\r";
		deliver(reply);
		MessageBuffer invite = new MessageBuffer("", request.senderName, owner, request.destUserIdCode, 13, 0, 0, owner, id, 4, 16);
		invite.code = 200;
		invite.text = "V2\r";
		deliver(invite);
	}

	/**
	 * A packet of a chat line: a join (11) or leave (12, 14) changes the line's members; a packet
	 * addressed to the line (to the user who opened it) goes to every other member, any other to
	 * its destination.
	 */
	private void relayChatLine(MessageBuffer packet){
		java.util.Set members = (java.util.Set) chatLines.get(packet.channelUserId + ":" + packet.channelId);
		if(members == null){
			deliver(packet);
			return;
		}
		if(packet.cmd == 11){
			members.add(Integer.valueOf(packet.srcUserIdCode));
		}else if(packet.cmd == 12 || packet.cmd == 14){
			members.remove(Integer.valueOf(packet.srcUserIdCode));
			if(members.isEmpty()){
				chatLines.remove(packet.channelUserId + ":" + packet.channelId);
			}
		}
		if(packet.destUserIdCode != packet.channelUserId){
			deliver(packet);
			return;
		}
		Object[] codes = members.toArray();
		for(int i = 0; i < codes.length; i++){
			int member = ((Integer) codes[i]).intValue();
			if(member != packet.srcUserIdCode){
				MessageBuffer copy = new MessageBuffer();
				copy.setSource(packet);
				copy.destUserIdCode = member;
				deliver(copy);
			}
		}
	}

	/**
	 * Answers each probe "V1\rID: <user>\rCOOKIE: <n>\r" with a packet (command 151) to that user:
	 * "<n>\t<this port>\t<the port the probe came from>". Other packets ("Firewall Connection")
	 * are dropped.
	 */
	private void answerProbes(DatagramSocket probeSocket){
		byte[] buffer = new byte[1500];
		try{
			while(true){
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				probeSocket.receive(probe);
				String[] lines = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.US_ASCII).split("\r");
				if(lines.length < 3 || !lines[0].equals("V1") || !lines[1].startsWith("ID: ") || !lines[2].startsWith("COOKIE: ")){
					continue;
				}
				try{
					MessageBuffer reply = new MessageBuffer("", "", 0, Integer.parseInt(lines[1].substring(4).trim()), 151);
					reply.code = 200;
					reply.text = lines[2].substring(8).trim() + '\t' + probeSocket.getLocalPort() + '\t' + probe.getPort();
					deliver(reply);
				}catch(NumberFormatException e){
					// not a probe
				}
			}
		}catch(IOException e){
			// the server was stopped
		}
	}

	/** The user leaves every chat line: its other members get a leave packet (12) from the user. */
	private void leaveChatLines(int userCode){
		Object[] keys = chatLines.keySet().toArray();
		for(int i = 0; i < keys.length; i++){
			java.util.Set members = (java.util.Set) chatLines.get(keys[i]);
			if(members != null && members.contains(Integer.valueOf(userCode))){
				String key = (String) keys[i];
				int owner = Integer.parseInt(key.substring(0, key.indexOf(':')));
				MessageBuffer leave = new MessageBuffer("", "", userCode, owner, 12, 0, 0, owner, Integer.parseInt(key.substring(key.indexOf(':') + 1)), 4, 16);
				leave.code = 200;
				leave.text = "";
				relayChatLine(leave);
			}
		}
	}

	/**
	 * A stored message sent on by its sender (its code set): each user it is addressed to keeps a
	 * copy, and a signed-in one gets the packet with the code of that copy.
	 */
	private void deliverMessage(MessageBuffer packet) throws SQLException{
		int[] copies;
		synchronized(database){
			copies = MailProcedures.deliverUserMessage(database, packet.messageCode, packet.srcUserIdCode);
		}
		for(int i = 0; i < copies.length; i += 2){
			packet.destUserIdCode = copies[i];
			packet.messageCode = copies[i + 1];
			deliver(packet);
		}
	}

	/** Sends packet to its destination user when signed in; a recipient that went away is skipped. */
	private void deliver(MessageBuffer packet){
		DataOutputStream out = (DataOutputStream) clients.get(Integer.valueOf(packet.destUserIdCode));
		if(out != null){
			synchronized(out){
				try{
					packet.write(out);
				}catch(IOException e){
					// its own connection thread ends it
				}
			}
		}
	}

	public static void main(String[] args) throws Exception{
		int port = 9090;
		boolean mail = false;
		List users = new ArrayList();
		for(int i = 0; i < args.length; i++){
			if(args[i].equals("--port")){
				port = Integer.parseInt(args[++i]);
			}else if(args[i].equals("--mail")){
				mail = true;
			}else{
				users.add(args[i]);
			}
		}
		GroupwareServer server = new GroupwareServer(port, (String[]) users.toArray(new String[users.size()]));
		System.out.println("Groupware server stand-in at 127.0.0.1:" + server.getPort());
		if(mail){
			GreenMail greenMail = server.startMail();
			System.out.println("Mail on 127.0.0.1: SMTP " + greenMail.getSmtp().getPort() + ", POP3 " + greenMail.getPop3().getPort() + ", IMAP " + greenMail.getImap().getPort());
		}
		Thread.currentThread().join();
	}
}
