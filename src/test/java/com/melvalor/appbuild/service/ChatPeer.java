package com.melvalor.appbuild.service;

import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The other side of a chat: another phone's app signed in to the chat server as {@code <appid>|<username>},
 * sending its messages as the app builds them and keeping those it receives.
 */
public class ChatPeer {

	public final XMPPTCPConnection connection;
	public final LinkedBlockingQueue<ChatMessage> received = new LinkedBlockingQueue<ChatMessage>();
	private final String username;

	public ChatPeer(String username) throws Exception {
		this.username = username;
		ConnectionConfiguration cfc = new ConnectionConfiguration(MsgChatManager.SERVER_HOST, 5222);
		cfc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		cfc.setReconnectionAllowed(false);
		connection = new XMPPTCPConnection(cfc);
		connection.connect();
		try {
			AccountManager.getInstance(connection).createAccount(jid(username), MsgChatManager.DEFAULT_PWD);
		} catch (XMPPException.XMPPErrorException e) {
			// registered before
		}
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				ChatMessage cm = new ChatMessage();
				cm.setMsg((Message) packet);
				// a room hands back what was said in it, one's own words too
				if (((Message) packet).getBody() != null && !cm.getUserName().equals(username)) {
					received.add(cm);
				}
			}
		}, new PacketTypeFilter(Message.class));
		connection.login(jid(username), MsgChatManager.DEFAULT_PWD);
	}

	static String jid(String username) {
		return "1|" + username;
	}

	/** Sends a text as the app does, to a user (chat) or a room (groupchat). */
	public void send(String to, String type, String usageType, String content) throws Exception {
		ChatMessage cm = new ChatMessage();
		cm.setTo(type.equals("groupchat") ? to + "@conference." + MsgChatManager.SERVER_HOST : jid(to) + "@" + MsgChatManager.SERVER_HOST);
		cm.setType(type);
		cm.setUsageType(usageType);
		cm.setContent(content);
		cm.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cm.setUserName(username);
		cm.setNickname(username);
		connection.sendPacket(cm.creatMsgForSend());
	}

	public MultiUserChat join(String room) throws Exception {
		MultiUserChat muc = new MultiUserChat(connection, room + "@conference." + MsgChatManager.SERVER_HOST);
		muc.join(jid(username));
		return muc;
	}

	/** The next message received within 10 s, or null. */
	public ChatMessage next() throws InterruptedException {
		return received.poll(10, TimeUnit.SECONDS);
	}

	public void close() throws Exception {
		connection.disconnect();
	}
}
