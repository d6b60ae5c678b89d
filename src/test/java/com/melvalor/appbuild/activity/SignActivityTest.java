/*
 * Tests the sign-in web app 8 against the stub server's point records and user rows. sign opens
 * the screen from the top activity and checks that it is a SignActivity. image reads the resource
 * id the sign image's drawable was created from, which tells the signed and unsigned states apart.
 * The first test signs alice in, checks that a second tap on the same day does nothing, then marks
 * bob as already signed on the server. The second removes the point-rule web app before loading
 * and expects the screen to mark the day signed without writing any record.
 */
package com.melvalor.appbuild.activity;

import static com.melvalor.appbuild.activity.UserLoginActivityTest.loaded;
import static com.melvalor.appbuild.activity.UserLoginActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;

import host.Host;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Opens the sign-in web app as the menus do. */
	private Activity sign() throws Exception {
		OpenContentHelper.openWebApp(host.top(), "8");
		Activity sign = host.run(300);
		assertTrue(sign instanceof SignActivity);
		return sign;
	}

	private int image(Activity sign) {
		// The shadow reports the resource id the drawable was created from, which is compared with
		// ic_signin or ic_signined.
		return shadowOf(((ImageView) sign.findViewById(R.id.sign)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aUserSignsInOnceADayForThePointsOfTheSignInRule() throws Exception {
		loaded(host);
		Account.login("alice", "alice123");
		Map<String, JSONObject> records = host.server().state().table("pointrecords");
		JSONObject alice = host.server().state().row("users", "alice"), bob = host.server().state().row("users", "bob");
		// Points are read before signing, so the checks compare the change (+5) rather than an
		// absolute value.
		int alicePoints = alice.getInt("point"), bobPoints = bob.getInt("point");
		Activity sign = sign();
		assertEquals(View.VISIBLE, sign.findViewById(R.id.tip).getVisibility());
		assertEquals(R.drawable.ic_signin, image(sign));
		sign.findViewById(R.id.sign).performClick();
		// settle waits until the loading dialogs close, so the toast and the finish are checked
		// only after the server has answered.
		settle(host);
		assertEquals("签到成功，积分 +5", ShadowToast.getTextOfLatestToast());
		assertTrue(sign.isFinishing());
		assertEquals(alicePoints + 5, alice.getInt("point"));
		assertEquals(1, records.size());

		// the same day: signed, and a tap asks nothing
		sign = sign();
		assertEquals(View.GONE, sign.findViewById(R.id.tip).getVisibility());
		assertEquals(R.drawable.ic_signined, image(sign));
		sign.findViewById(R.id.sign).performClick();
		// Getting the same screen back after 1 s shows that nothing opened and the screen did not
		// finish; the record count stays 1.
		assertEquals(sign, host.run(1000));
		assertEquals(1, records.size());

		// bob signed today on another device: the server refuses and the screen shows him signed
		Account.login("bob", "bob123");
		synchronized (host.server().state()) {
			// The record is dated today by the JVM clock, so on the server bob has already signed
			// in today.
			records.put("9", new JSONObject().put("id", "9").put("username", "bob").put("content_type", "signin")
					.put("point", 5).put("date", LocalDate.now().toString()));
		}
		sign.finish();
		sign = sign();
		assertEquals(R.drawable.ic_signin, image(sign));
		sign.findViewById(R.id.sign).performClick();
		// The screen stays on top and switches to the signed image, while bob's points stay
		// unchanged.
		assertEquals(sign, settle(host));
		assertEquals(R.drawable.ic_signined, image(sign));
		assertEquals(bobPoints, bob.getInt("point"));
	}

	@Test
	public void withoutThePointRulesTheSignInScreenMarksTheDaySigned() throws Exception {
		synchronized (host.server().state()) {
			// Every web app with systitle pointmanage is removed before the first load, so the app
			// never caches the point rules.
			host.server().state().table("webapps").values().removeIf(w -> w.optString("systitle").equals("pointmanage"));
		}
		loaded(host);
		Activity sign = sign();
		assertEquals(View.GONE, sign.findViewById(R.id.tip).getVisibility());
		sign.findViewById(R.id.sign).performClick();
		assertEquals(R.drawable.ic_signined, image(sign));
		assertTrue(host.server().state().table("pointrecords").isEmpty());
	}
}
