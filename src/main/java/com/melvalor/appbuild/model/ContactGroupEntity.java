/*
 * Holds a contact group parsed from server JSON: its id, title, creation time and two flags.
 * getInstanceFromJson fills these, while the contacts list starts empty and the parser does not
 * fill it.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactGroupEntity implements Serializable{
    private static final String TAG = "ContactGroupEntity";
    private boolean is_default;// 是否是默认通信录组
    private boolean systype;//系统定义
    private String ctime;// 建立组的时间

    public List<ContactEntity> contacts = new ArrayList<ContactEntity>();
    public String id;

    public String title;

    public boolean isDefault() {
        return is_default;
    }

    public boolean isSystype() {
        return systype;
    }

    public String getCtime() {
        return ctime;
    }

    public String getTitle() {
        // A title equal to "MY_CONTACTS" is shown as a localized label for the user's own address
        // book. Any other title, null included, is returned unchanged.
        if ("MY_CONTACTS".equals(title)) {
            return "我的通讯录";
        } else {
            return (title);
        }
    }

    public void setCtime(String ctime) {
        this.ctime = CommonUtil.getFormatTime(ctime);
    }

    public static ContactGroupEntity getInstanceFromJson(JSONObject json) {
        ContactGroupEntity entity = null;
        if (json != null) {
            entity = new ContactGroupEntity();
            entity.id = json.optString("id");
            entity.title = json.optString("title");
            entity.setCtime(json.optString("ctime"));
            // optBoolean gives false for a missing key, so both flags default to off.
            entity.is_default = json.optBoolean("is_default");
            entity.systype = json.optBoolean("systype");

        }
        return entity;
    }

}
