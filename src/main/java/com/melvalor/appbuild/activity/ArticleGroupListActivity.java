/*
 * Manages the user's article groups: it loads them into a list, creates a group from the options
 * menu, renames one on tap and deletes one on long press after a confirmation. Each network call
 * runs through ArticleGroupTask, which shows a cancelable loading dialog, performs the request off
 * the main thread and applies the result when it succeeds. A successful create, rename or delete
 * sends a local "article_group_changed" broadcast and then reloads the whole list from the server
 * instead of editing rows in place. Groups flagged as system groups are refused before deletion is
 * offered.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ArticleData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ArticleGroupEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ArticleGroupListActivity extends BaseToolBarActivity {

    /**
     * Dialog modes for createEditGroupDialog. They pick the dialog title, whether the current
     * title is prefilled, and which task runs.
     */
    private static final int TYPE_ADD_GROUP = 0x01;

    private static final int TYPE_UPDATE_GROUP = 0x02;

    private ListView list = null;
    private ArticleGroupAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_group_list);
        adapter = new ArticleGroupAdapter();

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are read from the adapter by position; the row id is not used.
                doUpdateGroup((ArticleGroupEntity) parent.getAdapter().getItem(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                doDeleteArticleGroup((ArticleGroupEntity) parent.getAdapter().getItem(position));
                // Returning true consumes the long press, so the plain click handler does not also
                // fire and open the edit dialog.
                return true;
            }
        });
        doLoadArticleGroup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article_group_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item falls through to the base class unchanged.
        switch (item.getItemId()) {
            case R.id.action_create_group:
                doCreateGroup();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * group may be null for TYPE_ADD_GROUP but must be set for TYPE_UPDATE_GROUP. In that mode its
     * title prefills the input and its id goes to the rename task.
     */
    private void createEditGroupDialog(final int type, final ArticleGroupEntity group) {
        String title = "";
        String content = "";
        if (type == TYPE_ADD_GROUP) {
            title = getString(R.string.str_add_group);
        } else if (type == TYPE_UPDATE_GROUP) {
            title = getString(R.string.str_edit_group);
            content = group.title;
        }
        DialogManager.showInputDialog(this, title, content, new DialogManager.InputDialogOnClickListener() {
            @Override
            public void onClick(EditText editText, DialogInterface dialog, int which) {
                String groupTitle = editText.getText().toString();
                // A blank title shows a toast and starts no task.
                if (CommonUtil.isBlank(groupTitle)) {
                    ToastUtils.showShort(getApplicationContext(), R.string.str_group_title_cant_be_empty);
                } else if (type == TYPE_ADD_GROUP) {
                    // Parameters are positional and must match doInBackground: create passes only
                    // the title, and rename passes the id first and the new title second.
                    new ArticleGroupTask(ArticleGroupListActivity.this, ArticleGroupTask.TASK_ADD_ARTICLE_GROUP).execute(groupTitle);
                } else if (type == TYPE_UPDATE_GROUP) {
                    new ArticleGroupTask(ArticleGroupListActivity.this, ArticleGroupTask.TASK_UPDATE_ARTICLE_GROUP).execute(group.id, groupTitle);
                }
            }
        }, null, null);
    }

    private void doCreateGroup() {
        createEditGroupDialog(TYPE_ADD_GROUP, null);
    }

    private void doUpdateGroup(final ArticleGroupEntity group) {
        createEditGroupDialog(TYPE_UPDATE_GROUP, group);
    }

    private void doLoadArticleGroup() {
        new ArticleGroupTask(this, ArticleGroupTask.TASK_LOAD_ARTICLE_GROUP).execute();
    }

    private void doDeleteArticleGroup(final ArticleGroupEntity group) {
        // System groups are refused here with a toast, before any confirmation or request.
        if (group.isSystem) {
            ToastUtils.showShort(this, R.string.str_system_group_cant_delete);
        } else {
            // The group title is formatted into the message so the confirmation names the group
            // being deleted.
            String message = String.format(getString(R.string.str_sure_to_delete_group), group.title);
            DialogManager.showDialog(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ArticleGroupTask(ArticleGroupListActivity.this, ArticleGroupTask.TASK_DELETE_ARTICLE_GROUP).execute(group.id);
                }
            }, null, null);
        }

    }

    /**
     * Runs one of four group operations in the background, chosen by the task code. Parameters
     * arrive as untyped objects and are cast to String by position, so callers must supply them in
     * the order each case reads them.
     */
    private class ArticleGroupTask extends AsyncTask<Object, Void, ResultData> {

        private static final int TASK_LOAD_ARTICLE_GROUP = 100;
        private static final int TASK_UPDATE_ARTICLE_GROUP = 200;
        private static final int TASK_DELETE_ARTICLE_GROUP = 300;
        private static final int TASK_ADD_ARTICLE_GROUP = 400;
        private int task = -1;
        private AppCompatDialog loadingDialog = null;

        public ArticleGroupTask(Activity act, int task) {
            this.task = task;
            this.loadingDialog = DialogManager.createLoadingDialog(act);
            // Cancelling the loading dialog, for example with the back key, cancels the task with
            // interruption. Its result is then not delivered to onPostExecute, and the list stays
            // as it was.
            this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.show();
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            // A task code that matches no case yields a null result.
            switch (task) {
                case TASK_LOAD_ARTICLE_GROUP: {
                    data = ArticleData.fetchArticleGroup();
                    break;
                }
                case TASK_UPDATE_ARTICLE_GROUP: {
                    data = updateGroupTitle((String) params[0], (String) params[1]);
                    break;
                }
                case TASK_DELETE_ARTICLE_GROUP: {
                    data = deleteArticleGroup((String) params[0]);
                    break;
                }
                case TASK_ADD_ARTICLE_GROUP: {
                    data = createArticleGroup((String) params[0]);
                    break;
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            // After a cancel the dialog is already gone and no result is applied.
            if (!isCancelled()) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The loading dialog is dismissed in either case. isFinishing stops UI updates
                // once the activity is closing, and a failed result leaves the list unchanged with
                // no message from this task.
                if (!isFinishing() && ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_LOAD_ARTICLE_GROUP: {
                            adapter.setDatas((List<ArticleGroupEntity>) data.getData());
                            break;
                        }
                        case TASK_UPDATE_ARTICLE_GROUP:
                        case TASK_DELETE_ARTICLE_GROUP:
                        case TASK_ADD_ARTICLE_GROUP:
                            // Other screens learn of the change through the local broadcast, and
                            // this screen refreshes by starting a new load task, so a second
                            // loading dialog follows the first.
                            sendGroupChangeBroadcast();
                            doLoadArticleGroup();
                            break;
                    }
                }
            }
        }

        /**
         * Posts the title and, on success, replaces the raw response string with a parsed
         * ArticleGroupEntity. If parsing throws, the error is printed and the string stays in the
         * result. onPostExecute does not read the parsed group, because it reloads the list.
         */
        private ResultData createArticleGroup(String title) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("title", title);
            ResultData data = APIHttp.post("https://iapi.backend.example/iapi/article/group/", values);
            if (ResultManager.isOk(data)) {
                try {
                    JSONObject json = new JSONObject((String) data.getData());
                    ArticleGroupEntity group = ArticleGroupEntity.getInstanceFromJson(json);
                    data.setData(group);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        private ResultData updateGroupTitle(String id, String title) {
            // The group id goes into the URL path, and the new title is sent in a PUT body field
            // named title.
            String url = String.format("https://iapi.backend.example/iapi/article/group/%s/", id);
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("title", title);
            return APIHttp.put(url, values);
        }

        private ResultData deleteArticleGroup(String id) {
            // Deletion sends only the id in the path, with no body.
            String url = String.format("https://iapi.backend.example/iapi/article/group/%s/", id);
            return APIHttp.delete(url);
        }

        private void sendGroupChangeBroadcast() {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("article_group_changed"));
        }
    }

    private class ArticleGroupAdapter extends BaseAdapter {

        private List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();

        /**
         * A null list is ignored and the current rows are kept; otherwise the contents are
         * replaced and the list view refreshed.
         */
        public void setDatas(List<ArticleGroupEntity> groups) {
            if (groups != null) {
                this.groups.clear();
                this.groups.addAll(groups);
                notifyDataSetChanged();
            }
        }

        /**
         * Adds after the existing rows without removing any; null is ignored.
         */
        public void appendDatas(List<ArticleGroupEntity> groups) {
            if (groups != null) {
                this.groups.addAll(groups);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the adapter's live list, so changes made through it bypass notifyDataSetChanged.
         */
        public List<ArticleGroupEntity> getDatas() {
            return groups;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and the listeners look rows up by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered; a recycled row just gets
            // its text replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_article_group_list_item, parent, false);
            }
            TextView t = (TextView) convertView.findViewById(R.id.text);
            ArticleGroupEntity group = (ArticleGroupEntity) getItem(position);
            t.setText(group.title);
            return convertView;
        }
    }
}
