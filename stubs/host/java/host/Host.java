// Stand-in for the Android device, on Robolectric: starts the API server stand-in, launches activities and
// services as Android would when the app starts them, runs the main looper and the background work, and
// reads each screen's visible text and picture.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class Host {

	private StubServer server;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
	/** For an activity started for a result: the activity that asked and the intent it started. */
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
	/** The activities covered by another one. */
	private final Set<Activity> stopped = new HashSet<Activity>();
	/** The simple names of the activities started, in order. */
	public final List<String> started = new ArrayList<String>();

	/**
	 * Starts the API server stand-in on the data file and points the app at it. The app's static caches are
	 * forgotten first, as on a new device.
	 */
	public Host(String dataFile) throws Exception {
		newProcess();
		server = new StubServer(new File(dataFile));
		System.setProperty("appbuild.server", server.start(0));
	}

	public StubServer server() {
		return server;
	}

	/** Launches the manifest's launcher activity. */
	public Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/** Starts an activity from an intent, as Android does for startActivity. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) throws Exception {
		ComponentName c = intent.getComponent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
		started.add(cls.getSimpleName());
		// the screen it covers is paused first and stopped once the new one shows
		ActivityController<? extends Activity> below = topController();
		if (below != null && stopped.contains(below.get())) {
			below = null;
		}
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		if (below != null) {
			below.stop();
			stopped.add(below.get());
		}
		return controller.get();
	}

	/**
	 * Runs the main looper and lets background work go on for about the given real time, moving the clock
	 * on with it. Starts what the app started meanwhile (services at once, the newest activity) and
	 * closes finished activities. Returns the activity on top.
	 */
	public Activity run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			follow();
		} while (System.currentTimeMillis() < end);
		return top();
	}

	/** Runs like run() until the activity on top is of the given class, or the time is up. */
	public Activity runUntil(Class<? extends Activity> cls, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (top() != null && cls.isInstance(top())) {
				return top();
			}
			run(50);
		}
		return top();
	}

	/** Presses Back on the screen on top, as the user does, and runs until another one is on top. */
	public Activity back() throws Exception {
		final Activity top = top();
		top.onBackPressed();
		run(100);
		runUntil(() -> top() != top, 5000);
		return top();
	}

	/** Runs like run() until the condition holds, or the time is up; returns whether it holds. */
	public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			run(50);
		}
		return true;
	}

	private void follow() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// a service that stopped itself is destroyed, and created anew when it is started again
		for (ServiceController<? extends Service> s : new ArrayList<ServiceController<? extends Service>>(services)) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				services.remove(s);
				s.destroy();
			}
		}
		Intent service;
		while ((service = app.getNextStartedService()) != null) {
			startService(service);
		}
		// the app's starts, newest first, each with its request code (both lists are taken from the newest end)
		List<Intent> next = new ArrayList<Intent>();
		List<ShadowActivity.IntentForResult> forResults = new ArrayList<ShadowActivity.IntentForResult>();
		for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
			next.add(i);
			forResults.add(activities.isEmpty() ? null : shadowOf(activities.get(0).get()).getNextStartedActivityForResult());
		}
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				boolean shown = !stopped.remove(c.get());
				if (shown) {
					c.pause();
				}
				activities.remove(c);
				// hands the result to the activity that started it for one, as Android does
				Object[] caller = callers.remove(c.get());
				if (caller != null && !((Activity) caller[0]).isDestroyed()) {
					shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
				// the screen under it shows again, unless another one is started over it at once
				ActivityController<? extends Activity> below = topController();
				if (shown && next.isEmpty() && below != null && stopped.remove(below.get())) {
					below.restart().resume();
				}
				if (shown) {
					c.stop();
				}
				c.destroy();
			}
		}
		// in the order the app started them
		for (int n = next.size() - 1; n >= 0; n--) {
			Intent i = next.get(n);
			ShadowActivity.IntentForResult forResult = forResults.get(n);
			Activity caller = top();
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				Activity started = start(i);
				if (caller != null && forResult != null && forResult.intent == i && forResult.requestCode >= 0) {
					callers.put(started, new Object[] {caller, i});
				}
			}
		}
	}

	private ActivityController<? extends Activity> topController() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (!activities.get(i).get().isFinishing()) {
				return activities.get(i);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		for (ServiceController<? extends Service> s : services) {
			if (cls.isInstance(s.get())) {
				s.withIntent(intent).startCommand(0, 1);
				return;
			}
		}
		services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
	}

	/** The activity on top: the newest one not finishing. */
	public Activity top() {
		ActivityController<? extends Activity> c = topController();
		return c == null ? null : c.get();
	}

	/** The visible text of the activity, and of the dialog showing, one line each. */
	public static String text(Activity act) {
		StringBuilder sb = new StringBuilder();
		collect(act.getWindow().getDecorView(), sb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/**
	 * Taps the shown text as a user would: the nearest view around it that takes clicks, or its row in a list
	 * or grid. Returns false when the text is not shown or nothing there takes the tap.
	 */
	public static boolean click(View root, String text) {
		for (View v = find(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				return v.performClick();
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				return list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			}
		}
		return false;
	}

	/** Taps the shown text in the activity's window (see click(View, String)). */
	public static boolean click(Activity act, String text) {
		return click(act.getWindow().getDecorView(), text);
	}

	/** The shown TextView under v whose text is the given one, or null. */
	public static TextView find(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				sb.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void shot(Activity act, File file) throws Exception {
		View root = act.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Closes what was started, as when the app's process ends, and launches the app again. */
	public Activity restart() throws Exception {
		end();
		newProcess();
		return launch();
	}

	/** Closes what was started, as when the app's process ends, and stops the server. */
	public void close() {
		end();
		server.stop();
		System.clearProperty("appbuild.server");
	}

	private void end() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (!c.get().isDestroyed()) {
				(stopped.contains(c.get()) ? c : c.pause().stop()).destroy();
			}
		}
		activities.clear();
		callers.clear();
		stopped.clear();
		for (ServiceController<? extends Service> s : services) {
			s.destroy();
		}
		services.clear();
	}

	/**
	 * Forgets the app's static state, as a new process starts without it; what the app keeps on disk stays.
	 * (Robolectric keeps static fields from one test to the next, while each test has new data folders.)
	 */
	public static void newProcess() throws Exception {
		String app = "com.melvalor.appbuild.";
		for (String f : new String[] {"utils.MsgCache#instance", "core.Http#client", "manager.ContactManager#mInstance",
				"manager.CustomServiceManager#mInstance", "manager.IMGroupChatManager#mInstance", "manager.MsgChatManager#mInstance",
				"manager.EventManager#instance", "utils.GPS#mInstance", "third.TencentHelper#tencent"}) {
			set(app + f.split("#")[0], f.split("#")[1], null);
		}
		set(app + "manager.TemplateFileManager", "TEMPLATE_DIR",
				RuntimeEnvironment.getApplication().getFilesDir() + File.separator + "Template" + File.separator);
		set(app + "manager.MessageCenterManager", "MESSAGE_TIME_PERIOD", 5 * 60 * 1000L);
		set(app + "manager.ActiveManager", "LAST_ACTIVE_TIME", 0L);
	}

	private static void set(String cls, String field, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
