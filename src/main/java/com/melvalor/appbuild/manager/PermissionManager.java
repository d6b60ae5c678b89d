/*
 * Fetches the current user's permission data for this app from the server and caches it in
 * MsgCache, where the other methods read it back. Until refresh has stored the login value,
 * limitLogin returns false, and the two leaf getters return whatever MsgCache holds under their
 * keys. Leaf statuses are split into a hide list and an apply list.
 */
package com.melvalor.appbuild.manager;

import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionManager {
	/**
	 * Keys under which refresh stores the login flag and the two leaf id lists; the getters read
	 * the same keys.
	 */
	private static final String PERMISSION_LOGIN_KEY = "permission_login";
	private static final String PERMISSION_HIDE_LEAF_KEY = "permission_hide_leaf";
	private static final String PERMISSION_APPLY_LEAF_KEY = "permission_apply_leaf";

	/**
	 * Refresh permission.
	 *
	 * @return the result data
	 */
	public static ResultData refresh() {
		ResultData rd = null;
		String url = String.format(APIUrls.URL_GET_PERMISSION_DATA,
				Account.getUser().username, AppData.getApp().id);
		rd = WAPIHttp.get(url);
		if(ResultManager.isOk(rd)) {
			try {
				JSONObject json = new JSONObject((String) rd.getData());
				MsgCache.get().put(PERMISSION_LOGIN_KEY, json.optString("login"));
				List<String> hideLeafId = new ArrayList<String>();
				List<String> applyLeafId = new ArrayList<String>();
				String leafId, state;
				JSONArray array = json.optJSONArray("leafs");
				// A missing "leafs" array makes array null, and the exception is caught below, so
				// the login value is already cached but the leaf lists are not updated.
				int size = array.length();
				JSONObject jLeaf;
				for(int i=0; i<size; i++) {
					jLeaf = array.optJSONObject(i);
					leafId = jLeaf.optString("leaf_id", "");
					state = jLeaf.optString("status", "");
					// Leaves with any other status, or none, go into neither list.
					if (state.equals("apply")) {
						applyLeafId.add(leafId);
					} else if (state.equals("hide")) {
						hideLeafId.add(leafId);
					}
				}
				MsgCache.get().put(PERMISSION_HIDE_LEAF_KEY, hideLeafId);
				MsgCache.get().put(PERMISSION_APPLY_LEAF_KEY, applyLeafId);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Returns the raw result even when parsing failed, so callers learn the request outcome,
		// not whether the cache was updated.
		return rd;
	}

	/**
	 * Enable permission.
	 *
	 * @return true, if successful
	 */
	public static boolean enablePermission() {
		// Permission checks apply only when the app has the "auth_client" web app.
		return AppData.hasWebapp("auth_client");
	}

	/**
	 * Limit login.
	 *
	 * @return true, if successful
	 */
	public static boolean limitLogin(){
		// True only when the cached login value is the string "false"; a missing or any other
		// value means login is not limited.
		return "false".equals(MsgCache.get().getAsString(PERMISSION_LOGIN_KEY));
	}

	/**
	 * Gets the hide leafs id.
	 *
	 * @return the hide leafs id
	 */
	public static List<String> getHideLeafsId(){
		return (List<String>) MsgCache.get().getAsObject(PERMISSION_HIDE_LEAF_KEY);
	}

	/**
	 * Gets the apply leafs id.
	 *
	 * @return the apply leafs id
	 */
	public static List<String> getApplyLeafsId(){
		return (List<String>) MsgCache.get().getAsObject(PERMISSION_APPLY_LEAF_KEY);
	}
}
