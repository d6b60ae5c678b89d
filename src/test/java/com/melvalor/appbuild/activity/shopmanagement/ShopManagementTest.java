/*
 * Exercises the shop management web app "10" against the stub server. It covers which shops a user
 * may manage, editing a shop and a goods item with an uploaded picture, adding goods channels
 * (leafs and limbs), listing orders and marking one shipped, and paging and filtering the wallet.
 * setUp starts the app twice to reach MainActivity. The tests then log in, tap through screens by
 * their visible text, and check both the screen and the rows held in the server's State, as well
 * as the app's AppData cache. Gallery answers the image picker's query, so pickImage can return a
 * real PNG file.
 */
package com.melvalor.appbuild.activity.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.MainActivity;
import com.melvalor.appbuild.activity.NewUserHelpActivity;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ShopEntity;

import host.Host;
import stubserver.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShopManagementTest {

	private Host host;
	/**
	 * The stub server's data. It is read after each action, and changed under its own lock to set
	 * up cases.
	 */
	private State state;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/server/app.json");
		state = host.server().state();
		// The same two-start sequence as TemplateViewActivityTest.main: the first launch ends on
		// NewUserHelpActivity, and MainActivity comes up after the restart.
		host.launch();
		host.runUntil(NewUserHelpActivity.class, 30000);
		host.restart();
		host.runUntil(MainActivity.class, 30000);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Logs in and opens the web app "myshopstore": the list of the shops the user may manage. */
	private Activity openShopManagement(String user, String password) throws Exception {
		// The login result is checked, so a failed login stops the test here rather than at a
		// confusing later step.
		assertTrue(ResultManager.isOk(Account.login(user, password)));
		OpenContentHelper.openWebApp(host.top(), "10");
		Activity list = host.runUntil(ShopManagementListActivity.class, 5000);
		// Gives the list two seconds to load the user's shops before callers read its text.
		host.run(2000);
		return list;
	}

	private Activity tap(Activity act, String text) throws Exception {
		// Clicks a view showing the text under the window's decor view and asserts that one was
		// found. It then runs the host for two seconds and returns what host.run gives back, which
		// the tests use as the screen the tap opened.
		assertTrue(text, Host.click(act.getWindow().getDecorView(), text));
		return host.run(2000);
	}

	/** The gallery's stand-in: answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself. It must be set before
		 * the picked image is queried.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever the URI, the answer is a single row with only the DATA column, which holds
			// the PNG's path. Any column other than DATA is absent from this cursor.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Taps "选择图片" and picks a picture in the gallery. */
	private void pickImage(Activity act) throws Exception {
		File png = new File(act.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(png);
		// A real 40×30 PNG is written, so the upload sends actual image bytes.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = png.getPath();
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		tap(act, "选择图片");
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// receiveResult finds the request by matching this intent against the one the activity
		// started, so both action and URI must match the app's picker intent. It then delivers
		// RESULT_OK with the picked content URI.
		shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
	}

	@Test
	public void aShopMasterManagesOnlyTheLastShopAndSavesItsDetailsAndPicture() throws Exception {
		// A shop master must see only the shop they manage in the list, not the other shop.
		Activity list = openShopManagement("carol", "carol123");
		assertTrue(Host.text(list).contains("甜心烘焙"));
		assertFalse(Host.text(list).contains("老街咖啡"));

		Activity myShop = tap(list, "甜心烘焙");
		assertTrue(myShop instanceof MyShopActivity);
		Activity edit = tap(myShop, "店铺管理");
		assertEquals("甜心烘焙", ((EditText) edit.findViewById(R.id.title)).getText().toString());
		((EditText) edit.findViewById(R.id.title)).setText("甜心烘焙坊");
		((EditText) edit.findViewById(R.id.street)).setText("河坊街 9 号");
		pickImage(edit);
		tap(edit, "保存");
		host.run(2000);

		assertEquals("店铺信息已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// Shop row 2 is the edited shop. The district must survive while the street is replaced.
		JSONObject shop = state.row("shops", 2);
		assertEquals("甜心烘焙坊", shop.getString("title"));
		assertEquals("河坊街 9 号", shop.getJSONObject("streetaddr").getString("street"));
		assertEquals("上城区", shop.getJSONObject("streetaddr").getString("dist"));
		// The picture is stored under the name the stub server gave the upload. The cached shop's
		// thumbnail URL must end with that name plus ".png".
		assertEquals("upload_1", shop.getString("thumbnail"));
		boolean cached = false;
		for (ShopEntity s : AppData.getShops()) {
			// The checks are OR-ed over every cached shop, so one match is enough to pass.
			cached |= s.title.equals("甜心烘焙坊") && s.thumbnailEntity.url.endsWith("/upload_1.png");
		}
		assertTrue(cached);
	}

	@Test
	public void usersWithoutShopsAreTurnedAway() throws Exception {
		// a temporary user is asked to log in first
		OpenContentHelper.openWebApp(host.top(), "10");
		host.run(500);
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Activity list = openShopManagement("bob", "bob123");
		// A logged-in user with no shops gets a toast, and the list closes itself.
		assertEquals("您没有任何店铺可以管理", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void goodsChannelsGetANewLeafAndANewLimb() throws Exception {
		Activity myShop = tap(openShopManagement("carol", "carol123"), "甜心烘焙");
		Activity goods = tap(myShop, "商品管理");
		assertTrue(Host.text(goods).contains("甜心烘焙"));

		tap(goods, "添加二级");
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		// The input dialog's first EditText is located by findEditText and receives the name of
		// the new second-level channel.
		findEditText(input.getWindow().getDecorView()).setText("面包");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(2000);
		assertEquals("二级频道创建成功", ShadowToast.getTextOfLatestToast());
		// The new leaf is expected as row 42 under limb "4".
		JSONObject leaf = state.row("leafs", 42);
		assertEquals("面包", leaf.getString("title"));
		assertEquals("4", leaf.getString("limb"));

		// The edit menu item opens CreateLimbActivity, where a first-level channel is created.
		shadowOf(goods).clickMenuItem(R.id.action_edit);
		Activity create = host.runUntil(CreateLimbActivity.class, 3000);
		((EditText) create.findViewById(R.id.title)).setText("节日礼盒");
		tap(create, "保存");
		host.run(1000);
		assertEquals("一级频道创建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());
		// The new limb, row 5, must belong to shop "2".
		assertEquals("2", state.row("limbs", 5).getString("shop"));

		((GoodsManageActivity) goods).onRefresh();
		host.run(2000);
		ExpandableListView channels = (ExpandableListView) goods.findViewById(R.id.list);
		assertEquals(2, channels.getExpandableListAdapter().getGroupCount());
		// Expanding the first group puts its leaf names into the text that is searched.
		channels.expandGroup(0);
		host.run(300);
		String text = Host.text(goods);
		assertTrue(text.contains("节日礼盒"));
		assertTrue(text.contains("蛋糕"));
		assertTrue(text.contains("面包"));
		// the shop's page shows the new limb too
		boolean cached = false;
		for (com.melvalor.appbuild.model.LimbEntity l : AppData.getLimbs()) {
			cached |= l.title.equals("节日礼盒") && l.shopStoreId.equals("2");
		}
		assertTrue(cached);
	}

	@Test
	public void goodsAreEditedWithAPictureAndAddedToAChannel() throws Exception {
		Activity goods = tap(tap(openShopManagement("carol", "carol123"), "甜心烘焙"), "商品管理");
		((ExpandableListView) goods.findViewById(R.id.list)).expandGroup(0);
		host.run(300);
		Activity list = tap(goods, "蛋糕");
		assertTrue(list instanceof GoodsListActivity);
		assertTrue(Host.text(list).contains("草莓蛋糕"));

		Activity edit = tap(list, "草莓蛋糕");
		assertEquals("35", ((EditText) edit.findViewById(R.id.price)).getText().toString());
		((EditText) edit.findViewById(R.id.price)).setText("38");
		((EditText) edit.findViewById(R.id.descr)).setText("新鲜草莓加奶油");
		pickImage(edit);
		tap(edit, "保存");
		assertEquals("商品已保存", ShadowToast.getTextOfLatestToast());
		JSONObject article = state.row("articles", 203);
		// The price is stored in the article's descr, while the description and the form id are
		// stored inside its content JSON.
		assertEquals("38", article.getString("descr"));
		assertEquals("upload_1", article.getString("thumbnail"));
		JSONObject content = new JSONObject(article.getString("content"));
		assertEquals("3", content.getString("form_id"));
		assertEquals("新鲜草莓加奶油", content.getString("descr"));
		// what the goods page shows stays
		assertEquals("2", content.getString("shopstore_id"));
		// The goods form keeps its own unit price, which must be updated as well.
		assertEquals("38", state.row("forms", 3).getJSONObject("goods").getString("unit_price"));

		Activity create = tap(goods, "添加商品");
		Spinner leaf = (Spinner) create.findViewById(R.id.leaf);
		// A new goods item defaults to the channel the list was opened from, shown as shop title
		// and leaf title.
		assertEquals("甜心烘焙 - 蛋糕", leaf.getSelectedItem());
		((EditText) create.findViewById(R.id.title)).setText("芒果千层");
		((EditText) create.findViewById(R.id.price)).setText("42");
		tap(create, "保存");
		assertEquals("商品已保存", ShadowToast.getTextOfLatestToast());
		JSONObject pub = state.row("pubs", 1104);
		assertEquals(41, pub.getInt("leaf"));
		// The article id is taken from the new publication row, not assumed.
		article = state.row("articles", pub.get("article"));
		assertEquals("dianshang", article.getString("ctype"));
		content = new JSONObject(article.getString("content"));
		assertEquals("42", state.row("forms", content.getString("form_id")).getJSONObject("goods").getString("unit_price"));
		// the goods page's shop link and its 下单 button
		assertEquals("2 13", content.getString("shopstore_id") + " " + content.getString("webapp_id"));
		assertEquals("", article.getString("source"));

		// a goods whose position the server holds without its latitude: the list stays as it was
		synchronized (state) {
			// A coord holding a single number makes the refresh fail. A network error toast is
			// shown, and the list keeps its old items.
			state.row("articles", 203).put("coord", "120.14");
		}
		((GoodsListActivity) list).onRefresh();
		host.run(1500);
		assertEquals(list.getString(R.string.status_net_work_error), ShadowToast.getTextOfLatestToast());
		assertFalse(Host.text(list).contains("芒果千层"));
		synchronized (state) {
			// Once coord is removed, the next refresh succeeds and shows the goods item added
			// above.
			state.row("articles", 203).remove("coord");
		}
		((GoodsListActivity) list).onRefresh();
		host.run(1500);
		assertTrue(Host.text(list).contains("芒果千层"));
	}

	@Test
	public void ordersAreListedByPaymentTypeAndAnOrderIsMarkedShipped() throws Exception {
		// an order without goods
		synchronized (state) {
			// Order 9 belongs to shop 1, has no goods and is paid by ALIPAY. It must still be
			// listed without breaking the list.
			state.table("orders").put("9", new JSONObject().put("id", 9).put("shop", 1).put("order_id_fp", "2024043010009").put("buyer", "bob")
					.put("ctime", "2024-04-30T10:00:00").put("express_type", "deliveried").put("used_prize", 5).put("pay_type", "ALIPAY").put("status", "complete"));
		}
		Activity list = openShopManagement("admin", "admin888");
		// the app's master manages every shop
		assertTrue(Host.text(list).contains("甜心烘焙"));
		Activity orders = tap(tap(list, "老街咖啡"), "订单管理");
		host.run(1000);
		ViewPager pages = (ViewPager) orders.findViewById(R.id.viewpager);
		// the tabs: cash ("all" orders) and points
		RecyclerView cash = (RecyclerView) pages.getChildAt(0).findViewById(R.id.recycler_view);
		RecyclerView points = (RecyclerView) pages.getChildAt(1).findViewById(R.id.recycler_view);
		// The test does not fix the order of the tabs, so the one with more items is taken as the
		// cash tab and the two are swapped if needed.
		if (cash.getAdapter().getItemCount() < points.getAdapter().getItemCount()) {
			RecyclerView t = cash;
			cash = points;
			points = t;
		}
		assertEquals(5, cash.getAdapter().getItemCount());
		assertEquals(1, points.getAdapter().getItemCount());
		// The only points order is the first child of its list.
		View order = points.getChildAt(0);
		assertEquals("2024050410004", ((TextView) order.findViewById(R.id.order_id)).getText().toString());
		assertEquals("￥0.0  200积分", ((TextView) order.findViewById(R.id.order_money)).getText().toString());

		order.findViewById(R.id.express_action).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(1500);
		assertEquals("deliver", state.row("orders", 4).getString("status"));
		order = points.getChildAt(0);
		assertEquals("订单状态:已发货", ((TextView) order.findViewById(R.id.express_status)).getText().toString());
		assertEquals(View.GONE, order.findViewById(R.id.express_action).getVisibility());
	}

	@Test
	public void theWalletShowsTheTotalAndPagesAndFiltersTheRecords() throws Exception {
		synchronized (state) {
			// Adds 25 completed orders for shop 1, dated April 1 to 25 at 08:00, each using 10
			// points.
			for (int i = 1; i <= 25; i++) {
				state.table("orders").put(String.valueOf(100 + i), new JSONObject().put("id", 100 + i).put("shop", 1)
						.put("ctime", String.format("2024-04-%02dT08:00:00", i)).put("used_prize", 10).put("status", "complete"));
			}
			// the first page ends at 04-08 08:00, the second starts earlier that day
			state.table("orders").put("126", new JSONObject().put("id", 126).put("shop", 1)
					.put("ctime", "2024-04-08T07:00:00").put("used_prize", 10).put("status", "complete"));
		}
		Activity wallet = tap(tap(openShopManagement("admin", "admin888"), "老街咖啡"), "我的钱包");
		host.run(1000);
		RecyclerView records = (RecyclerView) wallet.findViewById(R.id.recycler_view);
		String text = Host.text(wallet);
		assertTrue(text.contains("278.00"));
		assertTrue(text.contains("- 22.00"));
		assertTrue(text.contains("+ 18.00"));
		// One header row plus a first page of 20 records. Scrolling to the last loaded position
		// fetches the next page, for 28 records in all.
		assertEquals(1 + 20, records.getAdapter().getItemCount());
		records.scrollToPosition(20);
		host.run(1500);
		assertEquals(1 + 28, records.getAdapter().getItemCount());

		// "全部" opens the filter popup. Choosing its second entry must leave the header and one
		// record.
		tap(wallet, "全部");
		ListView filter = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filter.performItemClick(null, 1, 0);
		host.run(1500);
		assertEquals(2, records.getAdapter().getItemCount());
		assertTrue(Host.text(wallet).contains("取消"));
	}

	/**
	 * Depth-first search that returns v if it is an EditText, otherwise the first EditText among
	 * its children, or null if there is none.
	 */
	private static EditText findEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}
}
