/*
 * Robolectric tests of the payment screens for alice: a quick pay opened by a web app page through
 * a JavaScript call, and the virtual money balance and records opened from the main menu. setUp
 * launches the app, waits for NewUserHelpActivity and logs in directly with Account.login. Screens
 * are driven by the visible text of views and by the latest popup list. Results are checked in the
 * screen text, the toasts and the hjborders and vmoney rows of the stub server state.
 */
package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.content.TemplateViewActivityTest;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.OpenContentHelper;

import host.Host;
import stubserver.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The payment screens, for a logged-in user: quick pay asked for by a web app's page, virtual money from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	private Host host;
	/**
	 * The stub server's state, used to seed rows and to read back order codes and statuses.
	 */
	private State state;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		// The login has to succeed, or every test would start signed out.
		assertTrue(ResultManager.isOk(Account.login("alice", "alice123")));
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Activity tap(Activity act, String text) throws Exception {
		// Host.click searches the window's views for the text; the assert message names the text
		// when nothing matches.
		assertTrue(text, Host.click(act.getWindow().getDecorView(), text));
		// Returns the activity on top after 1.5 s, which may be a screen the tap opened.
		return host.run(1500);
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Picks a row of the popup list shown last. */
	private void pick(int position) throws Exception {
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicks the row by position with id 0 and no view, then lets the app react.
		list.performItemClick(null, position, 0);
		host.run(300);
	}

	@Test
	public void quickPayBindsACardSendsTheCodeAndAnswersUnpaid() throws Exception {
		// a web app's page asks to pay an order, naming the function to call back
		OpenContentHelper.openWebApp(host.top(), "13");
		WebView page = (WebView) host.runUntil(WebAppActivity.class, 10000).findViewById(R.id.webview);
		// The arguments are the order number, the amount and the name of the callback, as the
		// later asserts on 订单, -22.00 and javascript:paid show.
		TemplateViewActivityTest.js(page, "hjbPay", "2024060100001", "22.00", "paid");
		Activity pay = host.runUntil(HJBPayActivity.class, 10000);
		host.run(1500);
		String text = Host.text(pay);
		assertTrue(text.contains("订单:2024060100001"));
		assertTrue(text.contains("-22.00"));
		// A card already bound in the stub data is listed before any new one is added.
		assertTrue(text.contains("工商银行（尾号7890）"));

		Activity bind = tap(pay, "+ 添加银行卡");
		assertTrue(bind instanceof BindBankActivity);
		type(bind, R.id.bank_no, "6225880012341234");
		type(bind, R.id.name, "爱丽丝");
		type(bind, R.id.id_no, "330106199205010021");
		type(bind, R.id.mobile_no, "13800000001");
		bind.findViewById(R.id.select_bank_id).performClick();
		// Position 5 of the bank popup, which the pay screen later shows as 招商银行.
		pick(5);
		tap(bind, "绑定");
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		host.run(1500);
		// When the bind screen closes, the pay screen lists the new card by its last four digits.
		assertTrue(Host.text(pay).contains("招商银行（尾号1234）"));

		tap(pay, "招商银行（尾号1234）");
		Activity bankPay = tap(pay, "下一步");
		assertTrue(bankPay instanceof BankPayActivity);
		assertEquals("验证码已发送至您的手机", ShadowToast.getTextOfLatestToast());
		// The code comes from the order's row on the stub server.
		type(bankPay, R.id.verify_code, state.row("hjborders", "2024060100001").getString("code"));
		tap(bankPay, "确认支付");
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(bankPay.isFinishing());
		// The stub refuses the payment: the order stays unpaid and the screen stays open.
		assertEquals("unpaid", state.row("hjborders", "2024060100001").getString("status"));
		host.back();
		host.runUntil(WebAppActivity.class, 5000);
		// Going back makes the page call its callback with false.
		assertEquals("javascript:paid(false)", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void virtualMoneyShowsTheBalanceAndFiltersTheRecords() throws Exception {
		// an order paid with nothing left to pay
		synchronized (state) {
			// A record in which every amount is 0, to see how the list shows zero.
			state.table("vmoney").put("5", new JSONObject().put("id", 5).put("app", 1).put("username", "alice").put("type", "pay_xianshang")
					.put("paymoney", 0).put("v_money", 0).put("refundmoney", 0).put("descr", "老街咖啡 积分抵扣").put("time", "2024-03-01T09:00:00"));
		}
		// Restarts so the app loads the records including the new row.
		host.restart();
		Activity money = UserLoginActivityTest.menu(host, host.runUntil(MainActivity.class, 30000), R.id.action_virtual_pay);
		host.run(1500);
		String text = Host.text(money);
		assertTrue(text.contains("70.00"));
		assertTrue(text.contains("微信充值"));
		assertTrue(text.contains("+ 100.0"));
		assertTrue(text.contains("- 30.0"));

		tap(money, "全部");
		// Position 1 of the filter keeps only spending records, so the recharge row disappears
		// while the balance stays 70.00.
		pick(1);
		text = Host.text(money);
		assertTrue(text.contains("70.00"));
		assertTrue(text.contains("线上消费"));
		assertTrue(text.contains("线下消费"));
		assertFalse(text.contains("微信充值"));
		// The zero record prints as 0.0 on a line of its own, and no text containing "money" is
		// shown.
		assertTrue(text, text.contains("\n0.0\n") && !text.contains("money"));

		// recharging is the web app "virtualpay"
		Activity recharge = tap(money, "充值");
		assertTrue(recharge instanceof WebAppActivity);
		// Recharging opens web app 12.
		assertEquals("12", recharge.getIntent().getStringExtra("id"));
	}
}
