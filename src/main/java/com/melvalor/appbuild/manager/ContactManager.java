/*
 * Keeps the current user's contact groups, each filled with its contacts, in MsgCache under one
 * key per username. Every getInstance call checks whether the logged-in user's data has been
 * requested in this process. If not, it starts a background thread that downloads the groups, then
 * the contacts, and caches the combined list. loadedUsername records which user was requested; it
 * is cleared on failure or by reload, so a later call tries again. Readers only see the cached
 * list, which stays stale or empty until that thread finishes.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.ContactEntity;
import com.melvalor.appbuild.model.ContactGroupEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 通讯录: 当前用户的通讯录分组及其中的联系人, 按用户名缓存。
 * 每次运行中第一次为某个用户取实例时, 在后台从服务器重新获取。
 */
public class ContactManager {
    private static final String CONTACT_GROUP_CACHE_KEY = "ContactManager_contact_group_";

    private static ContactManager mInstance = null;
    private Context context = null;
    private String loadedUsername = null;

    private ContactManager(Context context) {
        // The application context is kept because the singleton outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ContactManager(context);
        }
        mInstance.loadForCurrentUser();
        return mInstance;
    }

    // 当前用户的通讯录本次运行还未获取时, 在后台获取
    private void loadForCurrentUser() {
        UserEntity user = Account.getUser();
        if (user != null && !user.username.equals(loadedUsername)) {
            final String username = user.username;
            // Set before the download runs, so repeated getInstance calls for the same user do not
            // start more threads.
            loadedUsername = username;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!ResultManager.isOk(refresh(username))) {
                        // 失败时下次取实例再试
                        synchronized (ContactManager.class) {
                            if (username.equals(loadedUsername)) loadedUsername = null;
                        }
                    }
                }
            }).start();
        }
    }

    // 分组有变化时, 在后台重新获取
    public void reload() {
        synchronized (ContactManager.class) {
            // Clearing the mark makes loadForCurrentUser start a new download for the current user
            // even if one was already done.
            loadedUsername = null;
            loadForCurrentUser();
        }
    }

    // 获取分组和联系人, 联系人放入所属分组的 contacts 中
    private ResultData refresh(String username) {
        ResultData rd = APIHttp.get(APIUrls.URL_GET_CONTACTGROUP);
        if (ResultManager.isOk(rd)) {
            try {
                ArrayList<ContactGroupEntity> groups = new ArrayList<ContactGroupEntity>();
                JSONArray array = new JSONArray((String) rd.getData());
                for (int i = 0; i < array.length(); i++) {
                    ContactGroupEntity group = ContactGroupEntity.getInstanceFromJson(array.optJSONObject(i));
                    if (group != null) {
                        groups.add(group);
                    }
                }

                // Contacts are fetched only after the groups have parsed. If this request fails,
                // its result is returned and nothing is cached.
                rd = APIHttp.get(APIUrls.URL_GET_ALLCONTACT);
                if (ResultManager.isOk(rd)) {
                    array = new JSONArray((String) rd.getData());
                    for (int i = 0; i < array.length(); i++) {
                        ContactEntity contact = ContactEntity.getInstanceFromJson(array.optJSONObject(i));
                        // A contact with no group, or whose group id matches none of the fetched
                        // groups, is left out. Each contact goes into the first matching group
                        // only.
                        if (contact == null || contact.group == null) continue;
                        for (ContactGroupEntity group : groups) {
                            if (group.id.equals(contact.group.id)) {
                                group.contacts.add(contact);
                                break;
                            }
                        }
                    }
                    // Written only when both requests succeeded, replacing any earlier list for
                    // this username.
                    MsgCache.get(context).put(CONTACT_GROUP_CACHE_KEY + username, groups);
                }
            } catch (Exception e) {
                e.printStackTrace();
                rd = ResultManager.createFailData(e.getMessage());
            }
        }
        return rd;
    }

    // 缓存的通讯录分组, 没有时为空列表
    @SuppressWarnings("unchecked")
    public List<ContactGroupEntity> getContactGroup() {
        List<ContactGroupEntity> groups = null;
        UserEntity user = Account.getUser();
        if (user != null) {
            // Uses the key of whoever is logged in now. After a user switch this returns the new
            // user's list, or an empty one until it has been downloaded.
            groups = (List<ContactGroupEntity>) MsgCache.get(context).getAsObject(CONTACT_GROUP_CACHE_KEY + user.username);
        }
        if (groups == null) {
            groups = new ArrayList<ContactGroupEntity>();
        }
        return groups;
    }

    // 通讯录中该用户(联系人的手机号即其用户名)的名称, 不在通讯录中时为空
    public String getContactTitleWithUsername(String username) {
        if (!CommonUtil.isBlank(username)) {
            for (ContactGroupEntity group : getContactGroup()) {
                for (ContactEntity contact : group.contacts) {
                    // A username matches either the contact's phone or its username field, and the
                    // first match in group order wins.
                    if (username.equals(contact.phone) || username.equals(contact.username)) {
                        return contact.title;
                    }
                }
            }
        }
        return "";
    }
}
