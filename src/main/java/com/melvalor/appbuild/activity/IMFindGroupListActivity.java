/*
 * Lists the group chats that IMGroupChatManager reports and lets the user join, chat in or leave
 * each one. Each row shows a group's icon, its title and a label for its status string: "apply"
 * (not joined), "applying" (request pending) or "applied" (member). A tap on an "apply" row or a
 * long press on an "applied" row asks for confirmation, then runs GroupTask, which sends the new
 * status to the server and calls doRefresh on success. doRefresh runs RefreshChatGroupTask, which
 * refreshes the manager and reloads the adapter from getChatGroup. The isLoading flag keeps only
 * one refresh running at a time.
 */
package com.melvalor.appbuild.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.IMGroupChatManager;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.MsgChatManager;
import com.melvalor.appbuild.model.IMGroupChatEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.utils.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class IMFindGroupListActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ListView list = null;
    private GroupChatAdapter adapter = null;

    /**
     * Set in doRefresh and cleared in RefreshChatGroupTask.onPostExecute, both on the main thread;
     * while it is true, further refresh requests are dropped.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imgroupchat);
        findViewById(R.id.back).setOnClickListener(this);

        // The first rows come from getChatGroup without a refresh; the list is next reloaded only
        // by a pull or after a successful GroupTask.
        List<IMGroupChatEntity> data = IMGroupChatManager.getInstance(getApplicationContext()).getChatGroup();
        adapter = new GroupChatAdapter(data);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ViewUtils.configSwipeRefreshLayout(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final IMGroupChatEntity group = (IMGroupChatEntity) parent.getItemAtPosition(position);

                // A tap on a group not yet joined asks to join by sending "applying". A pending
                // request does nothing, and a joined group opens a group chat by its roomName. Any
                // other status string is ignored.
                if(group.status.equals("apply")) {
                    //发送请求申请群组:
                    DialogManager.showDialog(IMFindGroupListActivity.this, "申请加入该群?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The group is declared final so this dialog callback can still use it
                            // after onItemClick has returned.
                            new GroupTask("applying", group.id, group.title).execute();
                        }
                    }, null, null);
                }else if(group.status.equals("applying")) {
                    //等待处理中, 不做操作
                }else if(group.status.equals("applied")) {
                    //启动聊天
                    MsgChatManager.startChat(IMFindGroupListActivity.this, group.roomName, Message.Type.groupchat.toString(), group.title, "normal");
                }
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final IMGroupChatEntity group = (IMGroupChatEntity) parent.getItemAtPosition(position);
                // Only a joined group offers leaving, which sends its status back to "apply".
                if(group.status.equals("applied")) {
                    //是否退出群组?
                    DialogManager.showDialog(IMFindGroupListActivity.this, "是否决定退出该群?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new GroupTask("apply", group.id, group.title).execute();
                        }
                    }, null, null);
                }
                // Returning true consumes every long press, even on rows that show no dialog, so
                // the item click doesn't also fire.
                return true;
            }
        });
    }

    public void onRefresh() {
        doRefresh();
    }

    private void doRefresh() {
        if(isLoading == false) {
            isLoading = true;

            // After GroupTask, as opposed to a pull, the spinner isn't running yet, so it is
            // started here. Disabling the layout blocks another pull until the task finishes.
            if(swipeRefreshLayout.isRefreshing() == false) swipeRefreshLayout.setRefreshing(true);
            swipeRefreshLayout.setEnabled(false);
            (new RefreshChatGroupTask()).execute();
        }
    }

    private class RefreshChatGroupTask extends AsyncTask<Void, Void, ResultData> {

        @Override
        protected void onPreExecute() {
        }

        protected ResultData doInBackground(Void... params) {
            // Runs off the main thread. The returned ResultData only tells whether the refresh
            // worked; the rows themselves are read again in onPostExecute.
            return IMGroupChatManager.getInstance(getApplicationContext()).refresh();
        }


        protected void onPostExecute(ResultData data) {
            // The flag is cleared before the finishing check, so it is reset even when the screen
            // is closing.
            isLoading = false;

            if(isFinishing()) return;

            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);

            // On success the adapter gets the manager's list as it stands after the refresh. On
            // failure the rows stay as they were, and a toast shows the message unless data is
            // null.
            if(ResultManager.isOk(data)) {
                List<IMGroupChatEntity> groups = IMGroupChatManager.getInstance(getApplicationContext()).getChatGroup();
                adapter.setData(groups);
            }else {
                if(data != null) {
                    ToastUtils.showShort(getApplicationContext(), data.getMessage());

                }
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    static class ViewHolder {
        public ImageView avator;
        public TextView title;
        public TextView descr;
        public TextView unreadTip;
        public TextView time;
    }

    private class GroupChatAdapter extends BaseAdapter {
        /**
         * The adapter keeps its own list: the constructor and setData copy the given items into
         * it. Later changes to the caller's list don't reach the view until setData is called
         * again.
         */
        private List<IMGroupChatEntity> data = new ArrayList<IMGroupChatEntity>();
        private DisplayImageOptions options = null;

        public GroupChatAdapter(List<IMGroupChatEntity> data) {
            this.data.addAll(data);

            // Icons are cached on disc only and decoded as RGB_565. The default group-chat
            // drawable shows while loading, for empty URIs and on failure.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageForEmptyUri(R.drawable.ic_im_chat_groupchat_default)
                    .showImageOnFail(R.drawable.ic_im_chat_groupchat_default)
                    .showImageOnLoading(R.drawable.ic_im_chat_groupchat_default).build();
        }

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
            // Ids are unused; item clicks read the row through getItemAtPosition instead.
            return 0;
        }

        public void setData(List<IMGroupChatEntity> data) {
            // Clearing and then adding replaces every row, and notifyDataSetChanged makes the
            // ListView redraw with the new rows.
            this.data.clear();
            this.data.addAll(data);

            notifyDataSetChanged();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and then reused; the ViewHolder kept in the tag saves the
            // findViewById calls on reuse.
            if(convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_im_list_common_item, null);

                holder = new ViewHolder();
                holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.descr = (TextView) convertView.findViewById(R.id.descr);
                holder.unreadTip = (TextView) convertView.findViewById(R.id.unread_tip);
                holder.time = (TextView) convertView.findViewById(R.id.time);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }

            IMGroupChatEntity group = data.get(position);

            holder.title.setText(group.title);

            String iconUrl = group.icon;

            // The image loader is called only for a non-blank icon URL.
            if(!(CommonUtil.isBlank(iconUrl))) ImageLoader.getInstance().displayImage(iconUrl, holder.avator, options);

            // An unknown status leaves the description empty.
            String status = "";

            if(group.status.equals("apply")) {
                status = "未申请";
            }else if(group.status.equals("applying")) {
                status = "申请中...";
            }else if(group.status.equals("applied")) {
                status = "已加群";
            }

            holder.descr.setText(status);

            // The shared row layout's time and unread fields aren't used for groups, so they are
            // hidden on every bind.
            holder.time.setVisibility(View.GONE);
            holder.unreadTip.setVisibility(View.GONE);

            return convertView;
        }
    }


    private class GroupTask extends AsyncTask<Void, Void, ResultData> {
        /**
         * The status to request for groupId: "applying" to join or "apply" to leave. groupName is
         * used only in the notice text.
         */
        private String status = "";
        private String groupId = "";
        private String groupName = "";
        private ProgressDialog progressDialog = null;

        public GroupTask(String status, String groupId, String groupName) {
            this.status = status;
            this.groupId = groupId;
            this.groupName = groupName;
        }

        @Override
        protected void onPreExecute() {
            // A progress dialog covers the screen while the request runs, and touches outside it
            // don't dismiss it.
            progressDialog = new ProgressDialog(IMFindGroupListActivity.this);
            progressDialog.setMessage("请稍后...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        protected ResultData doInBackground(Void... params) {

            String title = "群聊提醒";

            // The owner is told only of a change the server has made.
            ResultData data = IMGroupChatManager.getInstance(getApplicationContext()).reqGroupStatus(groupId, status);

            // A join request posts a join notice and a leave posts a leave notice, both under the
            // same title; the result is returned either way.
            if(ResultManager.isOk(data) && status.equals("applying")) {
                MessageCenterManager.postMessage(title, "该用户申请加入您的群组" + groupName);
            }else if(ResultManager.isOk(data) && status.equals("apply")) {
                MessageCenterManager.postMessage(title, "该用户退出了您的群组" + groupName);
            }

            return data;
        }

        protected void onPostExecute(ResultData data) {
            // The dialog is dismissed before the finishing check, so it is closed even when the
            // screen is finishing.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if(isFinishing()) return;

            // On success the list is reloaded to show the new status. If a refresh is already
            // running, doRefresh does nothing.
            if(ResultManager.isOk(data)) {
                //更新本地:
                doRefresh();

            }else if(data != null) {
                ToastUtils.showShort(getApplicationContext(), data.getMessage());
            }
        }
    }
}
