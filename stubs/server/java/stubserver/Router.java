// Stand-in for the app's API server: the table of routes (method + path pattern -> handler).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Router {

	interface Handler {
		Res handle(Req r) throws Exception;
	}

	private static class Route {
		String method;
		Pattern pattern;
		Handler handler;
	}

	private final List<Route> routes = new ArrayList<Route>();

	/**
	 * A path is written as the app writes it, with {name} for one path segment, e.g.
	 * "/iapi/app/{id}/limb/". A trailing slash is optional on both sides.
	 */
	void add(String method, String path, Handler handler) {
		Route route = new Route();
		route.method = method;
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		StringBuilder regex = new StringBuilder("^");
		for (String part : p.split("\\{[a-z_]*\\}", -1)) {
			if (regex.length() > 1) {
				regex.append("([^/]+)");
			}
			regex.append(Pattern.quote(part));
		}
		route.pattern = Pattern.compile(regex.append("/?$").toString());
		route.handler = handler;
		routes.add(route);
	}

	void get(String path, Handler handler) {
		add("GET", path, handler);
	}

	void post(String path, Handler handler) {
		add("POST", path, handler);
	}

	void put(String path, Handler handler) {
		add("PUT", path, handler);
	}

	void delete(String path, Handler handler) {
		add("DELETE", path, handler);
	}

	/** The handler for the request, with the path's {name} parts stored in r.args; null if none. */
	Handler find(Req r) {
		for (Route route : routes) {
			if (!route.method.equals(r.method)) {
				continue;
			}
			Matcher m = route.pattern.matcher(r.path);
			if (m.matches()) {
				for (int i = 1; i <= m.groupCount(); i++) {
					r.args.add(Req.decode(m.group(i)));
				}
				return route.handler;
			}
		}
		return null;
	}
}
