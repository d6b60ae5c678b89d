/*
 * Holds the app's customer-service groups in memory for the list screen. refresh is a blocking
 * call that fetches the groups for the current app id and replaces the whole list at once.
 * getCustomServiceGroupList hands out the current list object itself, so the screen's notes on the
 * entries stay with it until the next successful refresh.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.model.CustomServiceGroupEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 客服分组列表: 从服务器获取后保存在内存中, 每次返回同一批对象(列表界面会在其中记录未读数和最近消息)
 */
public class CustomServiceManager {

    private static CustomServiceManager mInstance = null;
    /**
     * Marked volatile so a list assigned by refresh on a background thread is seen by other
     * threads. It starts empty and is only replaced by non-null lists, so readers never get null.
     */
    private volatile List<CustomServiceGroupEntity> customServiceGroups = new ArrayList<CustomServiceGroupEntity>();

    /**
     * The context argument is not used here.
     */
    public static synchronized CustomServiceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CustomServiceManager();
        }
        return mInstance;
    }

    // 获取客服分组, 成功后替换内存中的列表
    public ResultData refresh() {
        String url = String.format(APIUrls.URL_GET_CUSTOM_SERVICE_DATA, AppData.getApp().id);
        ResultData rd = WAPIHttp.get(url);
        if (ResultManager.isOk(rd)) {
            try {
                JSONArray array = new JSONArray((String) rd.getData());
                List<CustomServiceGroupEntity> groups = new ArrayList<CustomServiceGroupEntity>();
                for (int i = 0; i < array.length(); i++) {
                    CustomServiceGroupEntity group = CustomServiceGroupEntity.getInstanceFromJson(array.optJSONObject(i));
                    if (group != null) {
                        groups.add(group);
                    }
                }
                // Replaced only after the whole array has parsed. If parsing throws, the previous
                // list stays and rd is returned unchanged.
                customServiceGroups = groups;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rd;
    }

    public List<CustomServiceGroupEntity> getCustomServiceGroupList() {
        return customServiceGroups;
    }
}
