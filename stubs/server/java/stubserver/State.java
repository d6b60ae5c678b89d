// Stand-in for the app's API server: its state in memory, seeded from the data file (app.json).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data file's objects (app, client, custombar, images) and plain lists (pointrules, templates)
 * stay as they are; each list of rows with an "id" (users: "username") becomes a table keyed by
 * that value. Handlers change these in place; nothing is written back to the file.
 */
public class State {

	final File dir;
	private final JSONObject data;
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	State(File dataFile) throws IOException, JSONException {
		dir = dataFile.getAbsoluteFile().getParentFile();
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONArray rows = data.optJSONArray(key);
			String idKey = key.equals("users") ? "username" : "id";
			if (rows == null || rows.length() == 0 || rows.optJSONObject(0) == null || !rows.optJSONObject(0).has(idKey)) {
				continue;
			}
			Map<String, JSONObject> table = table(key);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				table.put(row.getString(idKey), row);
			}
		}
	}

	/** A top-level object of the data file (app, client, custombar, images). */
	public JSONObject obj(String key) {
		JSONObject o = data.optJSONObject(key);
		return o == null ? new JSONObject() : o;
	}

	/** A top-level list of the data file that is not a table (pointrules, templates). */
	public JSONArray list(String key) {
		JSONArray a = data.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	/** The rows of a table in their order, by id; created empty when the data file has none. */
	public Map<String, JSONObject> table(String name) {
		Map<String, JSONObject> t = tables.get(name);
		if (t == null) {
			t = new LinkedHashMap<String, JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	public JSONObject row(String table, Object id) {
		return table(table).get(String.valueOf(id));
	}

	/** One more than the highest numeric id in the table. */
	int nextId(String table) {
		int max = 0;
		for (String id : table(table).keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// not a numeric id
			}
		}
		return max + 1;
	}

	public JSONObject user(String username) {
		return username == null ? null : row("users", username);
	}

	String appId() {
		return obj("app").optString("id");
	}

	/** Starts a session for the user and returns its id (the sessionid cookie). */
	String login(String username) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02x", x));
		}
		sessions.put(sid.toString(), username);
		return sid.toString();
	}

	JSONObject sessionUser(String sessionId) {
		return sessionId == null ? null : user(sessions.get(sessionId));
	}
}
