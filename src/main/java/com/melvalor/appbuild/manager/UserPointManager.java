/*
 * Loads the app's point rules and the current user's point total from the server and keeps both in
 * MsgCache, where the getters read them back. refresh fetches the rule list and then calls
 * refreshUserPoint, but only if the list request succeeds, so a failed list fetch leaves the
 * cached count as it was. The getters return whatever was cached last, so refresh or
 * refreshUserPoint has to run first. postUserPoint sends one point record for the current app and
 * signed-in user.
 */
package com.melvalor.appbuild.manager;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.model.UserPointEntity;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User Point Manager
 */
public class UserPointManager {

    /**
     * Cache keys shared by the writers (refresh, refreshUserPoint) and the readers
     * (getUserPointList, getUserPointCount).
     */
    private static final String USER_POINT_KEY = "user_point";
    private static final String USER_POINT_COUNT_KEY = "user_point_count";

    /**
     * contentType values that getUserPointByName matches and postUserPoint sends.
     */
    public static final String POINT_NAME_SIGN = "signin";
    public static final String POINT_NAME_CREATE_PUB = "create_pub";
    public static final String POINT_NAME_REG = "register";

    /**
     * Returns the result of the count request when the list request succeeds, and the failed list
     * result otherwise. A JSON parse error is printed and skipped, which keeps any list cached
     * earlier, and the count refresh still runs.
     */
    public static ResultData refresh() {
        String appid = AppData.getApp().id;
        String url = String.format(APIUrls.URL_GET_POINT_LIST_JN, appid);

        ResultData resultData = WAPIHttp.get(url);
        if (ResultManager.isOk(resultData)) {
            try {
                JSONArray jsonArray = new JSONArray((String) resultData.getData());
                List<UserPointEntity> userPointEntities = new ArrayList<UserPointEntity>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    // Each array element becomes one entity, in server order; getUserPointByName
                    // depends on this order when several entries share a contentType.
                    UserPointEntity entity = UserPointEntity.getInstanceFromJson(jsonArray.optJSONObject(i));
                    userPointEntities.add(entity);
                }
                // Replaces the whole cached list rather than merging into it.
                MsgCache.get().put(USER_POINT_KEY, userPointEntities);
            } catch (Exception e) {
                e.printStackTrace();
            }
            resultData = refreshUserPoint();
        }
        return resultData;
    }

    /**
     * app webapp contains pointmanage
     */
    public static boolean enablePoint() {
        return AppData.hasWebapp("pointmanage");
    }

    public static ResultData refreshUserPoint() {
        ResultData resultData = APIHttp.get("https://iapi.appservice.example/iapi/ee/user/point/");
        if (ResultManager.isOk(resultData)) {
            try {
                JSONObject jsonObject = new JSONObject((String) resultData.getData());
                // optInt returns 0 when "point" is missing or not numeric, and that 0 is cached as
                // the count.
                int pointCount = jsonObject.optInt("point");
                MsgCache.get().put(USER_POINT_COUNT_KEY, pointCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultData;
    }

    /**
     * get the user point list
     */
    public static List<UserPointEntity> getUserPointList() {
        // Unchecked cast of the list that refresh stored; returns null until a list has been
        // cached.
        return (List<UserPointEntity>) MsgCache.get().getAsObject(USER_POINT_KEY);
    }

    public static UserPointEntity getUserPointByName(String actionName) {
        List<UserPointEntity> ori = getUserPointList();
        // The first entry whose contentType equals actionName (e.g. POINT_NAME_SIGN) wins; null
        // when none matches or no list is cached.
        if (ori == null) {
            return null;
        }
        for (UserPointEntity userPointEntity : ori) {
            if (TextUtils.equals(userPointEntity.contentType, actionName)) {
                return userPointEntity;
            }
        }
        return null;
    }

    /**
     * get user point count
     */
    public static int getUserPointCount() {
        return (Integer) MsgCache.get().getAsObject(USER_POINT_COUNT_KEY);
    }

    /**
     * post user point
     */
    public static ResultData postUserPoint(String contentType) {
        // The app id and username are read when the method is called, so the record goes to
        // whichever app and account are current at that moment.
        String appid = AppData.getApp().id;
        String username = Account.getUser().username;
        RequestParams params = new RequestParams();
        params.put("app", appid);
        params.put("username", username);
        params.put("content_type", contentType);
        return WAPIHttp.post(APIUrls.URL_POST_POINT_RECORD_JN, params);
    }
}
