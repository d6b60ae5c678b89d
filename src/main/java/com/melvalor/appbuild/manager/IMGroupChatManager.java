/*
 * Manages the app's chat groups. refresh fetches the group list for the current app id with a
 * blocking call and stores it in MsgCache, and getChatGroup reads that cache. reqGroupStatus sends
 * a status change for one group. It does not update the cache, so the cached list shows the old
 * status until the next refresh.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.model.IMGroupChatEntity;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 群聊列表: 从服务器获取本应用的聊天群组(含当前用户在群中的状态)并缓存, 申请加入/退出群组
 */
public class IMGroupChatManager {
    private static final String CHAT_GROUP_CACHE_KEY = "IMGroupChatManager_chat_group";

    private static IMGroupChatManager mInstance = null;
    private Context context = null;

    private IMGroupChatManager(Context context) {
        // The application context is kept because the singleton outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is only used on the first call.
     */
    public static synchronized IMGroupChatManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new IMGroupChatManager(context);
        }
        return mInstance;
    }

    // 获取群组列表并写入缓存
    public ResultData refresh() {
        String url = String.format(APIUrls.URL_GET_CHAT_GROUP, AppData.getApp().id);
        ResultData rd = WAPIHttp.get(url);
        if (ResultManager.isOk(rd)) {
            try {
                JSONArray array = new JSONArray((String) rd.getData());
                ArrayList<IMGroupChatEntity> groups = new ArrayList<IMGroupChatEntity>();
                for (int i = 0; i < array.length(); i++) {
                    IMGroupChatEntity group = IMGroupChatEntity.getInstanceFromJson(array.optJSONObject(i));
                    if (group != null) {
                        groups.add(group);
                    }
                }
                // Only entries that parsed to a non-null group are stored. If parsing throws, the
                // old cache stays and the HTTP result is returned as is.
                MsgCache.get(context).put(CHAT_GROUP_CACHE_KEY, groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rd;
    }

    // 缓存的群组列表, 没有时为空列表
    @SuppressWarnings("unchecked")
    public List<IMGroupChatEntity> getChatGroup() {
        // A new empty list is returned when nothing is cached, so changes made to it are not
        // saved.
        List<IMGroupChatEntity> groups = (List<IMGroupChatEntity>) MsgCache.get(context).getAsObject(CHAT_GROUP_CACHE_KEY);
        if (groups == null) {
            groups = new ArrayList<IMGroupChatEntity>();
        }
        return groups;
    }

    // 修改当前用户在群组中的状态: applying 申请加入, apply 退出
    public ResultData reqGroupStatus(String groupId, String status) {
        String url = String.format(APIUrls.URL_PUT_APPLY_CHAT_GROUP, groupId);
        RequestParams params = new RequestParams();
        params.put("groupstatus", status);
        // Sent as a PUT with the form parameter groupstatus, and the result is returned without
        // touching the cached list.
        return WAPIHttp.put(url, params);
    }
}
