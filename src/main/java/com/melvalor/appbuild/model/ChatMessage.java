/*
 * Wraps a Smack chat Message whose body is a JSON object of chat fields. setMsg stores an incoming
 * packet and copies each body key into a field, and creatMsgForSend writes the same nine keys from
 * the fields into a fresh Message. Sender and recipient are not kept as fields; they are read from
 * the wrapped packet on each call, with host and resource parts stripped. msgState and unreadCount
 * are never written into a body.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.utils.CommonUtil;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

public class ChatMessage {
	//聊天类型
	public static final String CHAT_USAGE_TYPE_NORMAL = "normal";
	public static final String CHAT_USAGE_TYPE_SERVICE="service";

	//聊天内容类型
	public static final String CHAT_CONTENT_TYPE_TXT = "txt"; //普通文本
	public static final String CHAT_CONTENT_TYPE_AUDIO = "audio"; //语音
	public static final String CHAT_CONTENT_TYPE_PIC = "pic"; //图片

	/**
	 * Starts as an empty packet so getFrom, getTo, setFrom and setTo can be called before setMsg.
	 */
	private Message msg = new Message();// 载体
	private String content = ""; // 聊天内容
	private String time = ""; // 时间
	private String avatar = ""; // 头像
	private String nickname = ""; // 昵称
	private String url = ""; // 媒体链接
	private String type = CHAT_CONTENT_TYPE_TXT; // 内容类型
	private String usageType= CHAT_USAGE_TYPE_NORMAL; //用途类型
	private String extra = ""; // 额外信息
	private String username = ""; // 用户名称
	private String msgState="";//消息发送状态
	private int unreadCount = 0;//未读消息数

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setMsgState(String msgState) {
		this.msgState = msgState;
	}

	public String getMsgState() {
		return msgState;
	}


	public Message getMsg() {
		return msg;
	}

	/**
	 * The packet is stored before parsing, so a body that fails to parse still replaces msg but
	 * leaves every text field at its previous value; the exception is only printed. Later setters
	 * change the fields, not this packet's body.
	 */
	public void setMsg(Message msg) {
		this.msg = msg;
		try {
			// optString gives "" for a missing key, so a body without "type" sets the content type
			// to "" and getContentDescr then falls back to the raw content.
			JSONObject json = new JSONObject(msg.getBody());
			content = json.optString("content");
			time = json.optString("time");
			avatar = json.optString("avatar");
			nickname = json.optString("nickname");
			username = json.optString("username");
			url = json.optString("url");
			type = json.optString("type");
			usageType=json.optString("usage_type");
			extra = json.optString("extra");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFrom() {
		String from = msg.getFrom();
		String result = "";
		if (!CommonUtil.isBlank(from)) {
			if (from.contains("@conference." + MsgChatManager.SERVER_HOST)) {
				result = from.substring(0, from.indexOf("@conference."
						+ MsgChatManager.SERVER_HOST));
			} else {

				if (from.contains("|")) {
					from = from.substring(from.indexOf("|") + 1, from.length());
				}
				// The host is removed before "[at]" is turned back into "@", so a name that itself
				// ends in the host, such as "u1[at]h@h", keeps its own part and becomes "u1@h"
				// rather than "u1".
				result = from.replace("@" + MsgChatManager.SERVER_HOST, "")
						.replace("/Smack", "").replace("[at]", "@");
			}

		}

		return result;
	}

	public void setFrom(String from) {
		this.msg.setFrom(from);
	}

	/**
	 * Same stripping as getFrom, applied to the packet's recipient.
	 */
	public String getTo() {

		String to = msg.getTo();
		String result = "";
		if (!CommonUtil.isBlank(to)) {
			if (to.contains("@conference." + MsgChatManager.SERVER_HOST)) {
				result = to.substring(0, to.indexOf("@conference."
						+ MsgChatManager.SERVER_HOST));
			} else {
				if (to.contains("|")) {
					to = to.substring(to.indexOf("|") + 1, to.length());
				}
				result = to.replace("@" + MsgChatManager.SERVER_HOST, "")
						.replace("/Smack", "").replace("[at]", "@");
			}
		}

		return result;
	}
	public void setTo(String to) {
		this.msg.setTo(to);
	}
	public String getUserName() {
		return username;
	}
	public void setUserName(String userName) {
		this.username = userName;
	}

	/**
	 * Reports the Smack packet type, not the chat content type, which getContentType returns.
	 */
	public String getType() {
		return msg.getType().toString();
	}

	public void setType(String type) {
		this.msg.setType(Message.Type.fromString(type));
	}
	public String getUsageType() {
		return usageType;
	}
	public void setUsageType(String usageType) {
		this.usageType = usageType;
	}

	public String getContentDescr() {
		if (type.equals(CHAT_CONTENT_TYPE_TXT)) {
			return content;
		} else if (type.equals(CHAT_CONTENT_TYPE_AUDIO)) {
			return "[语音]";
		} else if (type.equals(CHAT_CONTENT_TYPE_PIC)) {
			return "[图片]";
		} else {
			return content;
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return type;
	}

	public void setContentType(String ctype) {
		this.type = ctype;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * 创建发送消息消息体Message
	 * 
	 * @return
	 */
	public Message creatMsgForSend() {

		// Only the recipient and packet type come from the wrapped packet. The body is rebuilt
		// from the current fields, so values changed through setters after setMsg are what gets
		// sent.
		Message msgLocal = new Message();
		msgLocal.setTo(msg.getTo());
		msgLocal.setType(msg.getType());

		// JSONObject.quote escapes and wraps each value, so content such as say "hi" becomes
		// "content":"say \"hi\"". This keeps the hand-built body valid JSON with the keys setMsg
		// reads.
		String cnt = "\"content\":" + JSONObject.quote(content);
		String t = "\"time\":" + JSONObject.quote(time);
		String head = "\"avatar\":" + JSONObject.quote(avatar);
		String name = "\"nickname\":" + JSONObject.quote(nickname);
		String un="\"username\":"+JSONObject.quote(username);
		String urlString = "\"url\":" + JSONObject.quote(url);
		String ctype = "\"type\":" + JSONObject.quote(type);
		String ut="\"usage_type\":"+JSONObject.quote(usageType);
		String ex = "\"extra\":" + JSONObject.quote(extra);
		msgLocal.setBody("{" + cnt +","+t+"," + head +","+name+","+un+","
				+ urlString + ","+ctype+","+ut+"," + ex + "}");
		return msgLocal;
		
	}
}
