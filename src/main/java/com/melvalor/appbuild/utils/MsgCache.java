/*
 * Each key is stored as its own file in the "MsgCache" folder of the app's files directory, named
 * by the key's hashCode. A file holds the expiry time in milliseconds (-1 for never) followed by
 * the serialized value. getAsObject checks that time before reading the value and deletes the file
 * once the time has passed. One shared instance is created on the first get, and its methods are
 * synchronized on it.
 */
package com.melvalor.appbuild.utils;

import android.content.Context;

import com.melvalor.appbuild.core.MsgApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 存在磁盘上的键值缓存，应用重启后仍在。值须可序列化，可带有效期（秒）。
 */
public class MsgCache {

	private static MsgCache instance;
	private final File dir;

	private MsgCache(Context context) {
		// The application context is used, so the singleton does not keep an activity alive.
		dir = new File(context.getApplicationContext().getFilesDir(), "MsgCache");
		dir.mkdirs();
	}

	public static MsgCache get() {
		return get(MsgApplication.getInstance());
	}

	public static synchronized MsgCache get(Context context) {
		if (instance == null) {
			instance = new MsgCache(context);
		}
		return instance;
	}

	public void put(String key, Object value) {
		put(key, value, -1);
	}

	/**
	 * @param saveTime 有效期（秒），小于 0 为不过期
	 */
	public synchronized void put(String key, Object value, int saveTime) {
		// Example: saveTime 60 stores now + 60000 ms.
		long expires = saveTime < 0 ? -1 : System.currentTimeMillis() + saveTime * 1000L;
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
			out.writeLong(expires);
			out.writeObject(value);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				long expires = in.readLong();
				if (expires >= 0 && expires < System.currentTimeMillis()) {
					f.delete();
					return null;
				}
				// Any read failure, such as a stored class that no longer deserializes, returns
				// null.
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getAsString(String key) {
		Object o = getAsObject(key);
		return o instanceof String ? (String) o : null;
	}

	public synchronized void remove(String key) {
		file(key).delete();
	}

	private File file(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}
}
