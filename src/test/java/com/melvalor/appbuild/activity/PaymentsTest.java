package com.melvalor.appbuild.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;

import host.Host;
import stubserver.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The payment screens, which nothing in the app opens: started by their intents for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	private Host host;
	private State state;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		assertTrue(ResultManager.isOk(Account.login("alice", "alice123")));
	}

	@After
	public void tearDown() {
		host.close();
	}

	private Activity tap(Activity act, String text) throws Exception {
		assertTrue(text, Host.click(act.getWindow().getDecorView(), text));
		return host.run(1500);
	}

	private static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Picks a row of the popup list shown last. */
	private void pick(int position) throws Exception {
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		list.performItemClick(null, position, 0);
		host.run(300);
	}

	@Test
	public void quickPayBindsACardSendsTheCodeAndAnswersUnpaid() throws Exception {
		Activity pay = host.start(new Intent(RuntimeEnvironment.getApplication(), HJBPayActivity.class)
				.putExtra("order_no", "2024060100001").putExtra("order_price", "22.00"));
		host.run(1500);
		String text = Host.text(pay);
		assertTrue(text.contains("订单:2024060100001"));
		assertTrue(text.contains("-22.00"));
		assertTrue(text.contains("工商银行（尾号7890）"));

		Activity bind = tap(pay, "+ 添加银行卡");
		assertTrue(bind instanceof BindBankActivity);
		type(bind, R.id.bank_no, "6225880012341234");
		type(bind, R.id.name, "爱丽丝");
		type(bind, R.id.id_no, "330106199205010021");
		type(bind, R.id.mobile_no, "13800000001");
		bind.findViewById(R.id.select_bank_id).performClick();
		pick(5);
		tap(bind, "绑定");
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		host.run(1500);
		assertTrue(Host.text(pay).contains("招商银行（尾号1234）"));

		tap(pay, "招商银行（尾号1234）");
		Activity bankPay = tap(pay, "下一步");
		assertTrue(bankPay instanceof BankPayActivity);
		assertEquals("验证码已发送至您的手机", ShadowToast.getTextOfLatestToast());
		type(bankPay, R.id.verify_code, state.row("hjborders", "2024060100001").getString("code"));
		tap(bankPay, "确认支付");
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(bankPay.isFinishing());
		assertEquals("unpaid", state.row("hjborders", "2024060100001").getString("status"));
	}

	@Test
	public void virtualMoneyShowsTheBalanceAndFiltersTheRecords() throws Exception {
		Activity money = host.start(new Intent(RuntimeEnvironment.getApplication(), VirtualPayActivity.class));
		host.run(1500);
		String text = Host.text(money);
		assertTrue(text.contains("70.00"));
		assertTrue(text.contains("微信充值"));
		assertTrue(text.contains("+ 100.0"));
		assertTrue(text.contains("- 30.0"));

		tap(money, "全部");
		pick(1);
		text = Host.text(money);
		assertTrue(text.contains("70.00"));
		assertTrue(text.contains("线上消费"));
		assertTrue(text.contains("线下消费"));
		assertFalse(text.contains("微信充值"));

		// recharging is the web app "virtualpay"
		Activity recharge = tap(money, "充值");
		assertTrue(recharge instanceof WebAppActivity);
		assertEquals("12", recharge.getIntent().getStringExtra("id"));
	}
}
