// Stand-in for the app's API server: the web apps' API under /wapi/ (carousels, custom bar, points, permissions,
// shop orders and wallet, order forms, quick pay, virtual money).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WapiApi {

	static void routes(Router r) {
		r.get("/wapi/carousel/banner/app/{app}/", WapiApi::carousels);
		r.get("/wapi/diyfuncbar/app/{app}/", WapiApi::customBar);
		r.get("/wapi/pointmanage/app/{app}/", WapiApi::pointRules);
		r.get("/wapi/permission/client/user/{user}/app/{app}/", WapiApi::permission);
		r.get("/wapi/shopcart/goodsmasterinfo/{app}/{shop}/{action}/{count}/{time}/", WapiApi::orders);
		r.put("/wapi/shopcart/payorder/{id}/", WapiApi::updateOrder);
		r.get("/wapi/shopcart/count/", WapiApi::walletTotal);
		r.get("/wapi/shopcart/wallet/{app}/{shop}/{action}/{count}/{time}/", WapiApi::wallet);
		r.post("/wapi/form/", WapiApi::createForm);
		r.post("/wapi/form/goods/{form}/", WapiApi::formGoods);
		r.get("/wapi/hjbpay/getuserinfo/user/{user}/", WapiApi::bankCards);
		r.post("/wapi/hjbpay/bindbank/", WapiApi::bindBank);
		r.post("/wapi/hjbpay/placeorder/", WapiApi::placeOrder);
		r.post("/wapi/hjbpay/quickpay/", WapiApi::quickPay);
		r.get("/wapi/virtual_money/read/{app}/{user}/", WapiApi::virtualMoney);
		r.get("/wapi/virtual_money/record_all/{app}/{user}/", WapiApi::virtualRecords);
	}

	/** GET carousel/banner/app/{app}/: the app's carousels (desktop, splash). */
	static Res carousels(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject c : r.state.table("carousels").values()) {
			a.put(Render.carousel(r, c));
		}
		return Res.json(a);
	}

	/** GET diyfuncbar/app/{app}/: {background_color, items[{id, title, value, type, icon{} (where the item has one)}]}. */
	static Res customBar(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONObject bar = r.state.obj("custombar");
		JSONArray items = new JSONArray();
		JSONArray from = bar.optJSONArray("items");
		for (int i = 0; from != null && i < from.length(); i++) {
			JSONObject item = new JSONObject(from.getJSONObject(i).toString());
			items.put(item.has("icon") ? item.put("icon", Render.icon(r, item.optString("icon"))) : item);
		}
		return Res.json(new JSONObject().put("background_color", bar.optString("background_color")).put("items", items));
	}

	/** GET pointmanage/app/{app}/: the point rules [{content_type, status, openstatus, point_type, point}]. */
	static Res pointRules(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		return no != null ? no : Res.json(r.state.list("pointrules"));
	}

	/**
	 * GET permission/client/user/{user}/app/{app}/: {login, leafs[{leaf_id, status}]}. A leaf with a
	 * "restrict" (apply or hide) is listed for each user who is not one of its members.
	 */
	static Res permission(Req r) throws Exception {
		JSONObject u = r.state.user(r.arg(0));
		Res no = AppApi.checkApp(r, r.arg(1));
		if (no != null || u == null) {
			return no != null ? no : Res.text(404, "用户不存在");
		}
		JSONArray leafs = new JSONArray();
		for (JSONObject leaf : r.state.table("leafs").values()) {
			String restrict = leaf.optString("restrict");
			JSONArray members = leaf.optJSONArray("members");
			boolean member = false;
			for (int i = 0; members != null && i < members.length(); i++) {
				member |= members.optString(i).equals(r.arg(0));
			}
			if (!restrict.isEmpty() && !member) {
				leafs.put(new JSONObject().put("leaf_id", leaf.optString("id")).put("status", restrict));
			}
		}
		return Res.json(new JSONObject().put("login", String.valueOf(u.optBoolean("can_login", true))).put("leafs", leafs));
	}

	/** A time as the app sends it back ("2024-05-01 10:00:00" or with "T"), comparable with the stored ones. */
	static String time(String t) {
		return t.replace(' ', 'T');
	}

	/**
	 * Rows newest first by the time field: the first count (action 0), or the count older than the time
	 * cursor (action 2).
	 */
	static List<JSONObject> page(List<JSONObject> rows, String field, Req r) {
		Collections.sort(rows, (a, b) -> b.optString(field).compareTo(a.optString(field)));
		List<JSONObject> out = new ArrayList<JSONObject>();
		String cursor = time(r.arg(4));
		for (JSONObject row : rows) {
			if (out.size() < Integer.parseInt(r.arg(3)) && (!r.arg(2).equals("2") || row.optString(field).compareTo(cursor) < 0)) {
				out.add(row);
			}
		}
		return out;
	}

	/** The shop's orders. */
	static List<JSONObject> ordersOf(Req r, String shopId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : r.state.table("orders").values()) {
			if (o.optString("shop").equals(shopId)) {
				rows.add(o);
			}
		}
		return rows;
	}

	/**
	 * GET shopcart/goodsmasterinfo/{app}/{shop}/{action}/{count}/{time}/?paytype=all|POINTS|...: a page of the
	 * shop's orders [{id, order_id_fp, ctime, express_type, used_prize, used_points, goods_master (the buyer),
	 * rebate_type, pay_type, status, receiver{}, goods[{title, desc, img_small, total, unit_price}] (where the order has goods)}].
	 */
	static Res orders(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null || r.state.row("shops", r.arg(1)) == null) {
			return no != null ? no : Res.text(404, "店铺不存在");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : ordersOf(r, r.arg(1))) {
			if (r.param("paytype").equals("all") || o.optString("pay_type").equals(r.param("paytype"))) {
				rows.add(o);
			}
		}
		JSONArray a = new JSONArray();
		for (JSONObject o : page(rows, "ctime", r)) {
			JSONObject buyer = r.state.user(o.optString("buyer"));
			JSONArray goods = new JSONArray();
			JSONArray from = o.optJSONArray("goods");
			for (int i = 0; from != null && i < from.length(); i++) {
				JSONObject g = from.getJSONObject(i);
				goods.put(new JSONObject().put("title", g.optString("title")).put("desc", g.optString("desc"))
						.put("img_small", Render.img(r, g.optString("img"))).put("total", g.optInt("total"))
						.put("unit_price", g.optDouble("unit_price")));
			}
			a.put(new JSONObject().put("id", o.opt("id")).put("order_id_fp", o.optString("order_id_fp"))
					.put("ctime", o.optString("ctime")).put("express_type", o.optString("express_type"))
					.put("used_prize", o.optDouble("used_prize")).put("used_points", o.optInt("used_points"))
					.put("goods_master", buyer == null ? o.optString("buyer") : buyer.optString("first_name"))
					.put("rebate_type", o.optString("rebate_type")).put("pay_type", o.optString("pay_type"))
					.put("status", o.optString("status")).put("receiver", o.optJSONObject("receiver")).put("goods", from == null ? null : goods));
		}
		return Res.json(a);
	}

	/** PUT shopcart/payorder/{id}/ {status=deliver}: the shop's manager marks a paid order shipped. */
	static Res updateOrder(Req r) throws Exception {
		JSONObject o = r.state.row("orders", r.arg(0));
		if (o == null) {
			return Res.text(404, "订单不存在");
		}
		Res no = ShopApi.checkManager(r, r.state.row("shops", o.opt("shop")));
		if (no != null) {
			return no;
		}
		String status = o.optString("status");
		if (!r.param("status").equals("deliver") || !(status.equals("undeliver") || status.equals("unpaid"))) {
			return Res.text(400, "订单状态不能这样修改");
		}
		o.put("status", "deliver").put("express_type", "delivery");
		return Res.json(new JSONObject().put("id", o.opt("id")).put("status", "deliver"));
	}

	/** The shop's billing records, newest first: its completed (income) and closed (cancelled) orders. */
	static List<JSONObject> billsOf(Req r, String shopId, String status) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : ordersOf(r, shopId)) {
			String s = o.optString("status");
			if ((s.equals("complete") || s.equals("closed")) && (status.isEmpty() || s.equals(status))) {
				rows.add(new JSONObject().put("time", o.optString("utime", o.optString("ctime"))).put("type", s)
						.put("money", String.format("%.2f", o.optDouble("used_prize"))));
			}
		}
		return rows;
	}

	/** GET shopcart/count/?shopstore_id=: the shop's total income, a bare number ("18.00"). */
	static Res walletTotal(Req r) throws Exception {
		if (r.state.row("shops", r.param("shopstore_id")) == null) {
			return Res.text(404, "店铺不存在");
		}
		double total = 0;
		for (JSONObject bill : billsOf(r, r.param("shopstore_id"), "complete")) {
			total += bill.getDouble("money");
		}
		return Res.text(200, String.format("%.2f", total));
	}

	/** GET shopcart/wallet/{app}/{shop}/{action}/{count}/{time}/?status=|closed|complete: [{time, type, money}]. */
	static Res wallet(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null || r.state.row("shops", r.arg(1)) == null) {
			return no != null ? no : Res.text(404, "店铺不存在");
		}
		return Res.json(new JSONArray(page(billsOf(r, r.arg(1), r.param("status")), "time", r)));
	}

	/** POST form/ {title}: a new order form of the session user; {id, title}. */
	static Res createForm(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject f = new JSONObject().put("id", r.state.nextId("forms")).put("title", r.param("title"))
				.put("master", u.optString("username")).put("goods", new JSONObject());
		r.state.table("forms").put(f.getString("id"), f);
		return Res.json(new JSONObject().put("id", f.opt("id")).put("title", f.optString("title")));
	}

	/** POST form/goods/{form}/ {title, desc, unit_price, img_small}: sets the goods the form orders. */
	static Res formGoods(Req r) throws Exception {
		JSONObject u = r.user();
		JSONObject f = r.state.row("forms", r.arg(0));
		if (u == null || f == null) {
			return u == null ? Res.text(401, "请先登录") : Res.text(404, "表单不存在");
		}
		try {
			Double.parseDouble(r.param("unit_price"));
		} catch (NumberFormatException e) {
			return Res.text(400, "价格格式错误");
		}
		JSONObject goods = new JSONObject().put("title", r.param("title")).put("desc", r.param("desc"))
				.put("unit_price", r.param("unit_price")).put("img_small", r.param("img_small"));
		f.put("goods", goods);
		return Res.json(new JSONObject().put("id", f.opt("id")).put("title", f.optString("title")).put("goods", goods));
	}

	/** A bound card as the app reads it: {username, authtoken, mobile, certNo, accountName, bankId, bankAccountNo}. */
	static JSONObject card(JSONObject c) throws Exception {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"username", "authtoken", "mobile", "certNo", "accountName", "bankId", "bankAccountNo"}) {
			o.put(k, c.optString(k));
		}
		return o;
	}

	/** GET hjbpay/getuserinfo/user/{user}/: the user's bound bank cards. */
	static Res bankCards(Req r) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : r.state.table("bankcards").values()) {
			if (c.optString("username").equals(r.arg(0))) {
				a.put(card(c));
			}
		}
		return Res.json(a);
	}

	/**
	 * POST hjbpay/bindbank/ {mobile, bankId, accountName, bankAccountNo, certType, certNo}: binds the card to
	 * the session user; {orderStatus: "1"} when bound, "0" when a field is missing.
	 */
	static Res bindBank(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject c = new JSONObject().put("id", r.state.nextId("bankcards")).put("username", u.optString("username"));
		for (String k : new String[] {"mobile", "bankId", "accountName", "bankAccountNo", "certType", "certNo"}) {
			if (r.param(k).trim().isEmpty()) {
				return Res.json(new JSONObject().put("orderStatus", "0").put("msg", "缺少" + k));
			}
			c.put(k, r.param(k));
		}
		c.put("authtoken", Long.toHexString(Double.doubleToLongBits(Math.random())));
		r.state.table("bankcards").put(c.getString("id"), c);
		return Res.json(new JSONObject().put("orderStatus", "1"));
	}

	/**
	 * POST hjbpay/placeorder/ {bankId, idCardNo, mobile, accountName, bankAccountNo, orderNo}: for a card the
	 * session user bound, texts a code to the card's phone (the log) and answers {orderStatus: "1",
	 * fastPayToken}; "0" for another card.
	 */
	static Res placeOrder(Req r) throws Exception {
		JSONObject u = r.user();
		if (u == null) {
			return Res.text(401, "请先登录");
		}
		JSONObject card = null;
		for (JSONObject c : r.state.table("bankcards").values()) {
			if (c.optString("username").equals(u.optString("username")) && c.optString("bankAccountNo").equals(r.param("bankAccountNo"))
					&& c.optString("bankId").equals(r.param("bankId")) && c.optString("mobile").equals(r.param("mobile"))) {
				card = c;
			}
		}
		if (card == null || r.param("orderNo").isEmpty()) {
			return Res.json(new JSONObject().put("orderStatus", "0"));
		}
		String token = Long.toHexString(Double.doubleToLongBits(Math.random()));
		String code = String.format("%06d", (int) (Math.random() * 1000000));
		r.state.table("hjborders").put(r.param("orderNo"), new JSONObject().put("id", r.param("orderNo"))
				.put("username", u.optString("username")).put("card", card.opt("id")).put("fastPayToken", token)
				.put("code", code).put("status", "unpaid"));
		StubServer.log("SMS to " + card.optString("mobile") + ": pay code " + code);
		return Res.json(new JSONObject().put("orderStatus", "1").put("fastPayToken", token));
	}

	/** POST hjbpay/quickpay/ {orderNo, fastPayToken, phoneToken}: billing is not rebuilt, so the order stays unpaid. */
	static Res quickPay(Req r) throws Exception {
		JSONObject o = r.state.row("hjborders", r.param("orderNo"));
		if (o == null || !o.optString("fastPayToken").equals(r.param("fastPayToken"))) {
			return Res.text(400, "订单不存在");
		}
		StubServer.log("quick pay of order " + r.param("orderNo") + " answered unpaid");
		return Res.json(new JSONObject().put("orderStatus", "0").put("orderNo", r.param("orderNo")));
	}

	/** The user's virtual money records in the app, newest first. */
	static List<JSONObject> vmoneyOf(Req r, String app, String user) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject v : r.state.table("vmoney").values()) {
			if (v.optString("app").equals(app) && v.optString("username").equals(user)) {
				rows.add(v);
			}
		}
		Collections.sort(rows, (a, b) -> b.optString("time").compareTo(a.optString("time")));
		return rows;
	}

	/** GET virtual_money/read/{app}/{user}/: {money}, recharges less payments plus refunds. */
	static Res virtualMoney(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		double money = 0;
		for (JSONObject v : vmoneyOf(r, r.arg(0), r.arg(1))) {
			double amount = Math.max(v.optDouble("paymoney", 0), v.optDouble("v_money", 0));
			String type = v.optString("type");
			money += type.equals("refund") ? v.optDouble("refundmoney", 0) : type.startsWith("rech_") ? amount
					: type.startsWith("pay_") ? -amount : 0;
		}
		return Res.json(new JSONObject().put("money", String.format("%.2f", money)));
	}

	/** GET virtual_money/record_all/{app}/{user}/: [{type, paymoney, v_money, refundmoney, descr, time}]. */
	static Res virtualRecords(Req r) throws Exception {
		Res no = AppApi.checkApp(r, r.arg(0));
		if (no != null) {
			return no;
		}
		JSONArray a = new JSONArray();
		for (JSONObject v : vmoneyOf(r, r.arg(0), r.arg(1))) {
			JSONObject o = new JSONObject();
			for (String k : new String[] {"type", "paymoney", "v_money", "refundmoney", "descr", "time"}) {
				o.put(k, v.opt(k) == null ? "" : v.opt(k));
			}
			a.put(o);
		}
		return Res.json(a);
	}
}
