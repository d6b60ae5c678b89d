// Stand-in for the app's API server: one response (status, type, body, extra headers).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class Res {

	final int status;
	final String type;
	final byte[] body;
	final List<String[]> headers = new ArrayList<String[]>();

	Res(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** 200 with a JSON object or array. */
	static Res json(Object json) {
		return new Res(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A plain text answer; the app shows the body of a failure as its message. */
	static Res text(int status, String text) {
		return new Res(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static Res bytes(String type, byte[] body) {
		return new Res(200, type, body);
	}

	Res cookie(String name, String value) {
		headers.add(new String[] {"Set-Cookie", name + "=" + value + "; Path=/"});
		return this;
	}
}
