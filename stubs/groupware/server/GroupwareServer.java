/*
 * STAND-IN: the groupware server, which can't be had. It hosts the groupware database in H2 (a
 * TCP server on loopback, tables and GV_ procedures from groupware.sql), signs users in and
 * relays realtime packets between them by user code. Its e-mail service (user 309374) answers
 * every request with a failure reply, so that clients take their direct mail path. With --mail
 * it also starts GreenMail on loopback with a mail account for each user.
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

public class GroupwareServer {

	/** The server-side e-mail service. */
	public static final int MAIL_SERVICE_USER = 309374;

	private static int instances;

	private final String databaseName = "mem:groupware" + (++instances);
	private final String databasePassword = UUID.randomUUID().toString();
	private final Server databaseServer;
	private final Connection database;
	private final ServerSocket relaySocket;
	private final Map clients = new ConcurrentHashMap();
	private GreenMail mailServer;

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
			}
		}
		databaseServer = Server.createTcpServer("-tcpPort", "0").start();
		relaySocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptClients, "Relay");
		acceptor.setDaemon(true);
		acceptor.start();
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
		try(ResultSet rs = database.createStatement().executeQuery("SELECT Name, Password FROM Users")){
			while(rs.next()){
				mailServer.setUser(rs.getString(1) + "@localhost", rs.getString(1), rs.getString(2));
			}
		}
		return mailServer;
	}

	public void stop() throws IOException{
		relaySocket.close();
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
	 * Signs the client in (name and password in; user code, the database's address and the
	 * server's time out, or code 0 when refused), then relays its packets.
	 */
	private void serve(Socket socket){
		int userCode = 0;
		try{
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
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
			out.writeUTF("sa");
			out.writeUTF(databasePassword);
			out.writeLong(System.currentTimeMillis());
			out.flush();
			clients.put(Integer.valueOf(userCode), out);
			while(true){
				MessageBuffer packet = MessageBuffer.read(in);
				packet.srcUserIdCode = userCode;
				if(packet.destUserIdCode == MAIL_SERVICE_USER){
					MessageBuffer reply = new MessageBuffer("", "", MAIL_SERVICE_USER, userCode, packet.cmd, 0, (byte) 0, (byte) 0, 0, packet.version);
					reply.code = packet.code;
					reply.text = "V1\r-1\rThe server's e-mail service is not available.\r";
					deliver(reply);
				}else{
					deliver(packet);
				}
			}
		}catch(IOException | SQLException e){
			// the client went away
		}finally{
			if(userCode != 0){
				clients.remove(Integer.valueOf(userCode));
			}
		}
	}

	private void deliver(MessageBuffer packet) throws IOException{
		DataOutputStream out = (DataOutputStream) clients.get(Integer.valueOf(packet.destUserIdCode));
		if(out != null){
			synchronized(out){
				packet.write(out);
			}
		}
	}

	public static void main(String[] args) throws Exception{
		int port = 9090;
		boolean mail = false;
		java.util.List users = new java.util.ArrayList();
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
