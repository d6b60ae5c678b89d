/*
 * Holds one address-book contact parsed from server JSON, with personal details, a list of tag
 * strings and the group it belongs to. getInstanceFromJson fills the fields, turns blank optional
 * details into empty strings, and parses the group through ContactGroupEntity.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactEntity implements Serializable {
    private static final String TAG = "ContactEntity";
    public String id;
    public String title;
    public String gender;
    public String phone;
    public String username="";
    public List<String> tag_list=new ArrayList<String>();
    public ContactGroupEntity group;
    public String prov;// 省份
    public String city;// 城市
    public String birthday;// 出生年月
    public String company;// 单位
    public String occupation;// 职业
    public String remarks;// 附加备注信息

    public HeadEntity head = new HeadEntity();


    public static ContactEntity getInstanceFromJson(JSONObject json) {
        ContactEntity entity = null;
        if (json != null) {
            entity = new ContactEntity();
            entity.id = json.optString("id");
            entity.title = json.optString("title");
            entity.phone = json.optString("phone");
            entity.gender = json.optString("gender");
            // The "" fallback covers a missing key. The blank checks below also reset any value
            // CommonUtil.isBlank rejects, so the six detail fields end as either text or "".
            entity.prov = json.optString("prov", "");
            entity.city = json.optString("city", "");
            entity.birthday = json.optString("birthday", "");
            entity.company = json.optString("company", "");
            entity.occupation = json.optString("occupation", "");
            entity.remarks = json.optString("remarks", "");
            // 程序健壮处理
            if (CommonUtil.isBlank(entity.birthday)) {
                entity.birthday = "";
            }
            if (CommonUtil.isBlank(entity.company)) {
                entity.company = "";
            }
            if (CommonUtil.isBlank(entity.occupation)) {
                entity.occupation = "";
            }
            if (CommonUtil.isBlank(entity.remarks)) {
                entity.remarks = "";
            }
            if (CommonUtil.isBlank(entity.prov)) {
                entity.prov = "";
            }
            if (CommonUtil.isBlank(entity.city)) {
                entity.city = "";
            }
            JSONArray tags = json.optJSONArray("tag_list");
            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    // optString turns each element into text, so a tag array such as ["vip", 3]
                    // yields "vip" and "3".
                    String tag = tags.optString(i);
                    entity.tag_list.add(tag);
                }
            }
            // group stays null when the JSON has no group object, unlike head, which keeps its
            // constructor-made HeadEntity.
            JSONObject group = json.optJSONObject("group");
            if (group != null) {
                entity.group = ContactGroupEntity
                        .getInstanceFromJson(group);
            }
        }
        return entity;
    }

}
