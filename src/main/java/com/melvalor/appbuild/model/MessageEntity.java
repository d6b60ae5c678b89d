/*
 * Parses a message from JSON, including its sender, its receiver and a nested content payload. It
 * also formats the stored creation time for display as a date or as a clock time. The content
 * field may itself be a JSON string; when it refers to a form or a publication, an HTML link is
 * appended to the text. The full source JSON is kept as text in the json field.
 */
package com.melvalor.appbuild.model;

import com.melvalor.appbuild.utils.CommonUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class MessageEntity implements Serializable {
    public String id;
    public String title = "";
    public String link;
    public String content = "";
    public String ctime = "";
    public boolean isRead = false;

    public boolean isClient;
    public boolean isAdmin;
    public boolean isAll;

    public UserEntity sender = new UserEntity();
    public UserEntity receiver = new UserEntity();

    public String json;

    /**
     * Parses ctime as year-month-day followed by a literal space, then prints the month and day
     * with the Chinese month and day characters. Calendar.MONTH counts from zero, so the fourth
     * month reads 3 and prints as 4. A blank or unparsable ctime returns "".
     */
    public String getMonthTime() {
        if (!CommonUtil.isBlank(ctime)) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd ");//设置日期格式

            Date date;
            try {
                date = df.parse(ctime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Needs a full date and time in ctime. Hours are printed unpadded and minutes are padded to
     * two digits, so 9 hours and 5 minutes gives "9:05". A parse failure returns "".
     */
    public String getHourTime() {
        if (!CommonUtil.isBlank(ctime)) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            Date date;
            try {
                date = df.parse(ctime);
                return date.getHours() + ":" + (date.getMinutes() < 10 ? "0" + date.getMinutes() : (date.getMinutes() + ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    public static MessageEntity getInstanceFromJson(JSONObject json) {
        if (json == null)
            return null;

        MessageEntity entity = new MessageEntity();
        entity.id = json.optString("id");
        entity.title = json.optString("title");
        entity.link = json.optString("link");
        String ctime = json.optString("ctime");

        // ctime is normalised by CommonUtil.getFormatTime before storage, and both display getters
        // parse that normalised text.
        entity.ctime = CommonUtil.getFormatTime(ctime);


        entity.isClient = json.optBoolean("isclient");
        entity.isAdmin = json.optBoolean("isadmin");
        entity.isAll = json.optBoolean("isall");

        // Sender and receiver keep their empty default UserEntity unless the matching object is
        // present.
        JSONObject sender = json.optJSONObject("sender");
        if (sender != null) {
            entity.sender = UserEntity.getInstanceFromJson(sender);
        }

        JSONObject receiver = json.optJSONObject("receiver");
        if (receiver != null) {
            entity.receiver = UserEntity.getInstanceFromJson(receiver);
        }

        JSONObject content;
        try {
            // "content" is expected to hold a JSON string. If it is missing or is not valid JSON,
            // the constructor throws and the catch below stores the raw text instead.
            content = new JSONObject(json.optString("content"));
            entity.content = content.optString("content");

            // form_id is checked before pub_id, so a payload with both gets only the form link.
            // The pub link is added only when pub_id is non-blank.
            if (content.has("form_id")) {
                String formId = content.optString("form_id");
                String formData = content.optString("form_init");
                entity.content += "<a href='webapp://www.apphost.example/" + formId + "/" + formData + "'>点击查看详情</a>";
            } else if (content.has("pub_id")) {
                String pubId = content.optString("pub_id");
                if (!CommonUtil.isBlank(pubId)) {
                    String pubTitle = content.optString("pub_title");
                    entity.content += "点击 <a href='pub://www.apphost.example/" + pubId + "'>" + pubTitle + "</a> 查看详情。";
                }
            }
        } catch (Exception e) {
            entity.content = json.optString("content");
        }

        entity.json = json.toString();

        return entity;
    }
}
