// Stand-in for the app's API server: starts and stops it (in-process for tests, or from main).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One API for all the app's hosts, under /iapi/ and /wapi/, plus /media/ for the files it hands out.
 * Paths and queries are the app's own; the app reaches this server through the system property
 * appbuild.server. Use: {@code StubServer s = new StubServer(new File("stubs/server/app.json"));
 * String base = s.start(0); ... s.stop();}
 */
public class StubServer {

	private final State state;
	private final Router router = new Router();
	private HttpServer server;
	private ExecutorService executor;
	private String base;

	public StubServer(File dataFile) throws Exception {
		state = new State(dataFile);
		AccountApi.routes(router);
		AppApi.routes(router);
		LimbApi.routes(router);
		PageApi.routes(router);
		ArticleApi.routes(router);
		ContentApi.routes(router);
		ShopApi.routes(router);
		WapiApi.routes(router);
		ChatApi.routes(router);
		MediaApi.routes(router);
		MessageApi.routes(router);
	}

	/** The server's state, for tests that change what it serves; lock it while changing it. */
	public State state() {
		return state;
	}

	/** Starts on 127.0.0.1 at the port (0 = a free one) and returns the base URL, e.g. http://127.0.0.1:41234. */
	public synchronized String start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", this::serve);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		log("serving " + base);
		return base;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The server's log: one line each, on standard output. */
	static void log(String line) {
		System.out.println("[stub-server] " + line);
	}

	private void serve(HttpExchange ex) {
		Res res;
		String what = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			Req req = new Req(state, ex, base);
			Router.Handler handler = router.find(req);
			if (handler == null) {
				res = Res.text(404, "没有这个接口");
			} else {
				synchronized (state) {
					res = handler.handle(req);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.text(500, "服务器错误: " + e);
		}
		log(what + " -> " + res.status);
		try {
			ex.getResponseHeaders().set("Content-Type", res.type);
			for (String[] h : res.headers) {
				ex.getResponseHeaders().add(h[0], h[1]);
			}
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(res.body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	/** Arguments: the data file (default stubs/server/app.json) and the port (default 8480). */
	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/app.json");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8480;
		StubServer s = new StubServer(data);
		System.out.println(s.start(port));
	}
}
