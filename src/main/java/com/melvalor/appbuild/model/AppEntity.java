/*
 * Holds one app's settings parsed from JSON: identity, owner, home page, sidebar and allowed
 * registration types. The constructor gives every field a non-null default, and
 * getInstanceFromJson overwrites only what the JSON supplies. Nested objects missing from the JSON
 * therefore keep their empty defaults and do not become null.
 */
package com.melvalor.appbuild.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App
 */
public class AppEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;           //app 标识id符
    public String title;
    public String appUrl;       //app 地址
    public boolean showShop;    //显示商家概况

    public UserEntity master;   //创建者


    public HomeEntity home;    //首页
    public SideBarEntity sideBar;   //侧边栏

    /**
     * Starts with the single value "normal", so an app with no configured types still has one.
     */
    public List<String> regType = new ArrayList<String>();        //注册的类型

    public AppEntity() {
        this.id = "";
        this.title = "";
        this.appUrl = "";
        showShop = false;

        master = new UserEntity();

        home = new HomeEntity();
        sideBar = new SideBarEntity();
        regType.add("normal");
    }


    /**
     * Returns null only when the input is null. Missing string fields become "" through optString.
     */
    public static AppEntity getInstanceFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;

        AppEntity appEntity = new AppEntity();
        appEntity.title = jsonObject.optString("title");
        appEntity.appUrl = jsonObject.optString("app_url");
        appEntity.id = jsonObject.optString("id");
        appEntity.showShop = jsonObject.optBoolean("show_shop");

        JSONObject master = jsonObject.optJSONObject("master");
        if (master != null) {
            appEntity.master = UserEntity.getInstanceFromJson(master);
        }

        JSONObject home = jsonObject.optJSONObject("home");
        if (home != null) {
            appEntity.home = HomeEntity.getInstanceFromJson(home);
        }

        JSONObject sidebar = jsonObject.optJSONObject("sidebar");
        if (sidebar != null) {
            appEntity.sideBar = SideBarEntity.getInstanceFromJson(sidebar);
        }
        JSONArray regTypeArr = jsonObject.optJSONArray("registertype");
        // A missing or empty array keeps the default; a non-empty one replaces it entirely, so
        // ["phone","email"] yields exactly those two entries, without "normal".
        if (regTypeArr != null && regTypeArr.length() > 0) {
            appEntity.regType.clear();
            for (int i = 0; i < regTypeArr.length(); i++) {
                appEntity.regType.add(regTypeArr.optString(i));
            }
        }
        return appEntity;
    }
}
