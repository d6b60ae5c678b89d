// Stand-in for the Android device: starts the app from its launcher on the API server stand-in, follows each
// screen it opens, prints each screen's visible text and saves its picture under target/screens/.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dappbuild.data=FILE]
package host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host(System.getProperty("appbuild.data", "stubs/server/app.json"));
		try {
			// The first start stops where a screen waits for the user (the welcome pages); the user then
			// leaves the app and starts it again.
			int n = follow(host, host.launch(), 0);
			System.out.println("== the app is started again");
			follow(host, host.restart(), n);
		} finally {
			host.close();
		}
	}

	/**
	 * Follows the screens the app goes to until one stays on top for a while, keeping the latest picture and
	 * text of the screen on top; prints each screen when it has been left. Returns the last number used.
	 */
	private static int follow(Host host, Activity shown, int n) throws Exception {
		String text = look(++n, shown);
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 8000) {
			Activity top = host.run(1000);
			if (top != shown && top != null) {
				System.out.println(text);
				shown = top;
				n++;
				quietSince = System.currentTimeMillis();
			}
			text = look(n, shown);
		}
		System.out.println(text);
		return n;
	}

	/** Saves the screen's picture and returns its heading and visible text. */
	private static String look(int n, Activity act) throws Exception {
		String name = act.getClass().getSimpleName();
		File png = new File("target/screens", String.format("%02d-%s.png", n, name));
		Host.shot(act, png);
		return "== " + n + " " + name + " (" + png + ")\n" + Host.text(act);
	}
}
