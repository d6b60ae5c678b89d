/*
 * Reports a user action on a published item to the server on a background thread, so a caller on
 * the UI thread does not wait on the network. Callers pass one of the OP_ constants as op and get
 * no result back.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.core.APIHttp;

import java.util.HashMap;

/**
 * Class UserActionRecord
 * 用户行为记录
 */
public class UserActionRecord {

    /**
     * Values for the op argument of sendRecord; each one is sent as the "op" field exactly as
     * written.
     */
    public static final String OP_BROWSE = "browse";        //浏览
    public static final String OP_LIKE = "like";    //喜欢
    public static final String OP_COMMENT = "comment";      //评论
    public static final String OP_ARTICLE = "article";        //分享资讯
    public static final String OP_SWEIXIN = "sweixin";  //分享微信
    public static final String OP_SFRIENDS = "sfriends";//分享朋友圈
    public static final String OP_SWEIBO = "sweibo";    //分享微博
    public static final String OP_SCONTACT = "scontact";              //分享联系人
    public static final String OP_MAP = "map";              //分享地图

    /**
     * Builds a new parameter map inside the thread and posts pub_id, pub_title and op. The
     * surrounding try covers only creating and starting the thread, not the work done in run.
     */
    public static void sendRecord(final String id, final String title, final String op, Context context) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("pub_id", id);
                    params.put("pub_title", title);
                    params.put("op", op);
                    APIHttp.post("https://iapi.appservice.example/iapi/ee/user/action/", params);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
