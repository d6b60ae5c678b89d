package com.melvalor.appbuild.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.DBHelper;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.CustomServiceManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.ChatMessage;
import com.melvalor.appbuild.model.CustomServiceEntity;
import com.melvalor.appbuild.model.CustomServiceGroupEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * Shows one list that mixes three row types. An optional ArticleService row comes first, then
 * every service in each CustomServiceGroupEntity group by group, then the recent "service" chat
 * records that matched no listed service.
 */
public class IMServiceListFragment extends BaseFragment  implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = IMServiceListFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView list = null;
    private String master = "";
    private DisplayImageOptions options = null;
    private String mUsername = "";
    private String mNickname = "";
    private ArticleService articleService = null;

    private List<Object> data = new ArrayList<Object>();
    private CustomServiceAdapter adapter = new CustomServiceAdapter();

    private RecentMsgReceiver recentMsgReceiver = null;
    private LocalBroadcastManager localBroadcastManager = null;
    private boolean isLoading = false;

    /**
     * Both values go into the arguments bundle and are read back in onActivityCreated. A blank
     * username means no ArticleService row is added.
     */
    public static IMServiceListFragment newInstance(String username,String nickname){
        IMServiceListFragment fragment = new IMServiceListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("article_service_username",username);
        bundle.putString("article_service_nickname",nickname);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        list.setSelector(getResources().getDrawable(android.R.color.transparent));

        swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.addView(list);

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.ic_im_service_chat_list_empty);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setVisibility(View.GONE);
        container.addView(imageView);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.ic_head_default)
                .showImageOnFail(R.drawable.ic_head_default)
                .showImageOnLoading(R.drawable.ic_head_default)
                .resetViewBeforeLoading(true)
                .build();

        // The host activity must contain views with ids add and title. Otherwise these lookups
        // return null and this line throws.
        getActivity().findViewById(R.id.add).setVisibility(View.GONE);
        ((TextView)(getActivity().findViewById(R.id.title))).setText("客服");

        return swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recentMsgReceiver = new RecentMsgReceiver();
        // Registration goes through the application context's LocalBroadcastManager, and onDestroy
        // unregisters the receiver from that same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
        localBroadcastManager.registerReceiver(recentMsgReceiver, new IntentFilter("CHAT_RECENT_MESSAGE"));

        UserEntity user = Account.getUser();
        if (user != null) {
            master = user.username;
        }

        Bundle bundle = this.getArguments();
        if(bundle != null){
            mUsername = bundle.getString("article_service_username");
            mNickname = bundle.getString("article_service_nickname");
            // The ArticleService row exists only when a non-blank username was passed.
            // onPostExecute keeps it at index 0.
            if(!CommonUtil.isBlank(mUsername)){
                articleService = new ArticleService();
                articleService.username = mUsername;
                articleService.nickname = mNickname;
            }
        }

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Object obj = parent.getItemAtPosition(position);
                if (obj instanceof ChatMessage) {
                    ChatMessage cm = (ChatMessage) obj;
                    MsgChatManager.startChat(getActivity(), cm.getFrom(), cm.getType(), cm.getNickname(), "service");
                    cm.setUnreadCount(0);
                    adapter.notifyDataSetChanged();

                    DBHelper helper = new DBHelper(getActivity());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    // The recent table is matched on every stored field. From and to are tried
                    // both ways, so the row is found whichever side of the chat it was saved from.
                    db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                            new Object[]{master, cm.getType(), cm.getUsageType(), cm.getContent(), cm.getTime(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
                    db.close();
                } else if (obj instanceof CustomServiceEntity) {
                    CustomServiceEntity cse = ((CustomServiceEntity) obj);
                    MsgChatManager.startChat(getActivity(), cse.username, Message.Type.chat.toString(), cse.nickname, "service");
                    // Only touches the database when there is something to clear. It relies on
                    // chatMessage having been set when GetCustomServiceTask copied unreadCount
                    // from a record.
                    if (cse.unreadCount > 0) {
                        cse.unreadCount = 0;
                        adapter.notifyDataSetChanged();

                        ChatMessage cm = cse.chatMessage;
                        DBHelper helper = new DBHelper(getActivity());
                        SQLiteDatabase db = helper.getWritableDatabase();
                        db.execSQL("UPDATE chat_recent SET msg_unread_count=0 WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                                new Object[]{master, cm.getType(), cm.getUsageType(), cm.getContent(), cm.getTime(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
                        db.close();
                    }
                } else if (obj instanceof ArticleService) {
                    // Opens the chat with the "normal" usage type, unlike the "service" type used
                    // for the other two row types.
                    MsgChatManager.startChat(getActivity(), mUsername, Message.Type.chat.toString(), mNickname, "normal");
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Object obj = parent.getItemAtPosition(position);
                // Only consultation records can be deleted. Returning true for every row keeps a
                // long press from also firing the click listener.
                if (obj instanceof ChatMessage) {
                    final ChatMessage cm = ((ChatMessage) obj);
                    DialogManager.showDialog(getActivity(), "删除记录?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DBHelper helper = new DBHelper(getActivity());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            db.execSQL("DELETE FROM chat_recent WHERE username=? AND msg_type=? AND msg_usage_type=? AND msg_content=? AND msg_time=? AND ((msg_from=? AND msg_to=?) OR (msg_from=? AND msg_to=?))",
                                    new Object[]{master, cm.getType(), cm.getUsageType(), cm.getContent(), cm.getTime(), cm.getFrom(), cm.getTo(), cm.getTo(), cm.getFrom()});
                            db.close();

                            // The in-memory row is dropped only after the database delete, so the
                            // list matches the table.
                            data.remove(obj);
                            adapter.notifyDataSetChanged();
                        }
                    }, null, null);
                }

                return true;
            }
        });

        // Posted so the refresh spinner is set after the layout has been attached. onResume also
        // calls doRefresh, and the isLoading flag keeps the two calls from starting two loads.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                doRefresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        doRefresh();
    }

    @Override
    public void onDestroy() {
        if (recentMsgReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(recentMsgReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        doRefresh();
    }

    static class ViewHolder {
        ImageView avator;
        TextView title;
        TextView subtitle;
        TextView descr;
        TextView unreadTip;
        TextView time;
    }

    private class CustomServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so click handlers look rows up by position, never by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.row_im_list_common_item, parent, false);
                holder = new ViewHolder();
                holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.descr = (TextView) convertView.findViewById(R.id.descr);
                holder.unreadTip = (TextView) convertView.findViewById(R.id.unread_tip);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The service flag is made visible on every row type.
            convertView.findViewById(R.id.service_flag).setVisibility(View.VISIBLE);
            final Object obj = getItem(position);
            if (obj instanceof ChatMessage) {
                ChatMessage cm = ((ChatMessage) obj);

                // Falls back to the raw sender id when no group in CustomServiceManager lists that
                // username.
                String showName = cm.getFrom();
                List<CustomServiceGroupEntity> csge = CustomServiceManager.getInstance(getActivity()).getCustomServiceGroupList();
                for (CustomServiceGroupEntity csg : csge) {
                    boolean found = false;
                    for (CustomServiceEntity cse : csg.users) {
                        if (cm.getFrom().equals(cse.username)) {
                            showName = cse.nickname;
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                holder.title.setText(showName);
                holder.descr.setText(cm.getContentDescr());
                ImageLoader.getInstance().displayImage(cm.getAvatar(), holder.avator, options);

                //解析聊天时间
                DateFormat dfHour = new SimpleDateFormat("HH:mm");
                DateFormat dfDay = new SimpleDateFormat("MM-dd");
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date cur = new Date();
                    Date chatTime = df.parse(cm.getTime());

                    // Whole days, truncated. For example, 36 hours gives 1 and still shows HH:mm.
                    // Only gaps of 48 hours or more show MM-dd. A time in the future gives a
                    // negative count and also shows HH:mm.
                    long days = (cur.getTime() - chatTime.getTime()) / (24 * 3600 * 1000);
                    if (days > 1) {
                        holder.time.setText(dfDay.format(chatTime));
                    } else {
                        holder.time.setText(dfHour.format(chatTime));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.time.setText(dfHour.format(new Date()));
                }

                holder.unreadTip.setText(cm.getUnreadCount() + "");
                if (cm.getUnreadCount() == 0) {
                    holder.unreadTip.setVisibility(View.GONE);
                } else {
                    holder.unreadTip.setVisibility(View.VISIBLE);
                }

                // The records header goes on the first record row only. That row is at position 0,
                // or its previous row is a service entry or the ArticleService row. Records always
                // follow those rows in data.
                if(position == 0){
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText("咨询记录");
                }
                else{
                    holder.subtitle.setVisibility(View.GONE);
                    holder.subtitle.setText("");
                    Object preObj = getItem(position - 1);
                    if (preObj instanceof CustomServiceEntity) {
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText("咨询记录");
                    }
                    else if(preObj instanceof ArticleService){
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText("咨询记录");
                    }
                }
            } else if (obj instanceof CustomServiceEntity) {
                CustomServiceEntity cse = ((CustomServiceEntity) obj);
                holder.title.setText(cse.nickname);
                holder.descr.setText(cse.descr);
                holder.time.setText("");

                holder.unreadTip.setText(cse.unreadCount + "");
                if (cse.unreadCount == 0) {
                    holder.unreadTip.setVisibility(View.GONE);
                } else {
                    holder.unreadTip.setVisibility(View.VISIBLE);
                }

                // An empty URI makes ImageLoader show the default head image set in options.
                ImageLoader.getInstance().displayImage("", holder.avator, options);

                if (position == 0) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(cse.groupName);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                    holder.subtitle.setText("");

                    Object preObj = getItem(position - 1);
                    if (preObj instanceof CustomServiceEntity) {
                        CustomServiceEntity preCse = ((CustomServiceEntity) preObj);
                        // A group header appears when groupId changes. This works because the task
                        // appends each group's users together.
                        if (!preCse.groupId.equals(cse.groupId)) {
                            holder.subtitle.setVisibility(View.VISIBLE);
                            holder.subtitle.setText(cse.groupName);
                        }
                    } else if (preObj instanceof ArticleService) {
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText(cse.groupName);
                    }
                }
            } else if (obj instanceof ArticleService) {
                holder.title.setText(mNickname);
                holder.descr.setText("");
                holder.time.setText("");
                holder.unreadTip.setText("");
                holder.unreadTip.setVisibility(View.GONE);
                ImageLoader.getInstance().displayImage("", holder.avator, options);

                // The text is set, but the subtitle stays hidden for this row.
                holder.subtitle.setVisibility(View.GONE);
                holder.subtitle.setText("主客服");
            }

            return convertView;
        }
    }

    private class GetCustomServiceTask extends AsyncTask<Void, Void, ResultData> {

        private boolean refresh = false;

        public GetCustomServiceTask() {
        }

        public GetCustomServiceTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultData doInBackground(Void... params) {
            // This local shadows the fragment's data field, so onPostExecute reaches the field
            // through IMServiceListFragment.this.
            ResultData data = null;
            // When the fragment is not usable, null is returned and nothing is read.
            if (isUsable()) {
                Context cxt = getActivity().getApplicationContext();
                DBHelper helper = new DBHelper(cxt);
                SQLiteDatabase db = helper.getReadableDatabase();
                // Newest first, so the first record matched below for a username is its latest
                // one.
                Cursor cur = db.rawQuery("SELECT * FROM chat_recent WHERE msg_type='chat' AND username=? AND msg_usage_type='service' ORDER BY msg_time DESC",
                        new String[]{String.valueOf(master)});
                List<ChatMessage> cms = new ArrayList<ChatMessage>();
                while (cur.moveToNext()) {
                    ChatMessage cm = new ChatMessage();
                    cm.setFrom(cur.getString(cur.getColumnIndex("msg_from")));
                    cm.setTo(cur.getString(cur.getColumnIndex("msg_to")));
                    cm.setContent(cur.getString(cur.getColumnIndex("msg_content")));
                    cm.setTime(cur.getString(cur.getColumnIndex("msg_time")));
                    cm.setAvatar(cur.getString(cur.getColumnIndex("msg_avatar")));
                    cm.setNickname(cur.getString(cur.getColumnIndex("msg_nickname")));
                    cm.setUserName(cur.getString(cur.getColumnIndex("msg_username")));
                    cm.setType(cur.getString(cur.getColumnIndex("msg_type")));
                    cm.setUsageType(cur.getString(cur.getColumnIndex("msg_usage_type")));
                    cm.setUnreadCount(cur.getInt(cur.getColumnIndex("msg_unread_count")));
                    cm.setUrl(cur.getString(cur.getColumnIndex("msg_media_url")));
                    cm.setContentType(cur.getString(cur.getColumnIndex("msg_content_type")));
                    cm.setExtra(cur.getString(cur.getColumnIndex("msg_media_extra")));
                    cms.add(cm);
                }
                cur.close();
                db.close();

                // Runs the manager refresh on this background thread. This happens on a pull or
                // resume refresh, or when no groups are cached yet. Broadcast-triggered loads
                // otherwise reuse the cached groups.
                if (refresh || CustomServiceManager.getInstance(cxt).getCustomServiceGroupList().size() == 0) {
                    CustomServiceManager.getInstance(cxt).refresh();
                }

                List<Object> temp = new ArrayList<Object>();
                List<CustomServiceGroupEntity> csge = CustomServiceManager.getInstance(cxt).getCustomServiceGroupList();
                for (CustomServiceGroupEntity csg : csge) {
                    for (CustomServiceEntity cse : csg.users) {
                        ChatMessage foundCm = null;
                        for (ChatMessage cm : cms) {
                            // Matches on the sender only.
                            if (cse.username.equals(cm.getFrom())) {
                                cse.descr = cm.getContentDescr();
                                cse.unreadCount = cm.getUnreadCount();
                                cse.chatMessage = cm;
                                foundCm = cm;
                                break;
                            }
                        }

                        // Removing a matched record means each record is attached to at most one
                        // service entry. Records that match nothing stay in cms. When foundCm is
                        // null, remove leaves the list unchanged.
                        cms.remove(foundCm);
                    }

                    temp.addAll(csg.users);
                }
                // Records from senders not listed in any group go after all services.
                temp.addAll(cms);

                data = ResultManager.createSuccessData(temp);
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            // Clears the flag and re-enables pull-to-refresh even when the load failed.
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);

            if (isUsable() && ResultManager.isOk(data)) {
                IMServiceListFragment.this.data.clear();
                IMServiceListFragment.this.data.addAll((List<? extends Object>) data.getData());
                // Inserted at index 0, ahead of the groups, which getView's header rules depend
                // on.
                if(articleService != null)
                    IMServiceListFragment.this.data.add(0,articleService);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class RecentMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("CHAT_RECENT_MESSAGE")) {
                // Skipped while a doRefresh load is running. This task passes refresh=false and
                // does not set isLoading.
                if (!isLoading) {
                    new GetCustomServiceTask().execute();
                }
            }
        }
    }

    /**
     * Only one load started here can run at a time. Pull-to-refresh stays disabled until
     * onPostExecute.
     */
    private void doRefresh() {
        if (!isLoading) {
            isLoading = true;

            if(!swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(false);

            new GetCustomServiceTask(true).execute();
        }
    }

    /**
     * Marker row type for the username and nickname passed to newInstance. Clicking it opens a
     * "normal" chat.
     */
    private class ArticleService {
        public String nickname;
        public String username;
    }
}
