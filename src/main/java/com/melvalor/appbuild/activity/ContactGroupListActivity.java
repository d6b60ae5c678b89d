/*
 * Lists the user's contact groups and lets the user create a group from the options menu, rename
 * one by tapping it and delete one by long-pressing it. The list starts from the groups
 * ContactManager holds. Each create, rename or delete runs as a ContactGroupTask against the
 * remote group endpoint. On success the task marks the activity result OK and starts a load task,
 * whose parsed list replaces the adapter's data. Input dialogs collect titles and a confirmation
 * dialog guards deletion; blank titles are rejected with a toast before any request, and failed
 * requests toast the result's message.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.AbsNormalListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.ContactManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ContactGroupEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupListActivity extends BaseToolBarActivity {
	
	private ContactGroupAdapter adapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_group_list);

        adapter = new ContactGroupAdapter();
        // The first rows come from ContactManager's held groups; no load task runs here, so the
        // server's list is fetched only after a change succeeds.
        adapter.setDatas(ContactManager.getInstance(getApplicationContext()).getContactGroup());

		ListView listView = (ListView)findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doUpdateGroup(adapter.getItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press so a normal click does not also open the
                // rename dialog.
                doDeleteGroup(adapter.getItem(position));
				return true;
			}
		});
		listView.setAdapter(adapter);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contact_group_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create_group :
                doCreateGroup();
                break;
        }

        // Every menu selection, including the handled create action, is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens an empty input dialog; a blank title only shows a toast and the dialog callback starts
     * no request.
     */
    private void doCreateGroup() {
        DialogManager.showInputDialog(ContactGroupListActivity.this,
                getString(R.string.str_add_group), "",
                new DialogManager.InputDialogOnClickListener() {
                    @Override
                    public void onClick(EditText editText, DialogInterface dialog, int which) {
                        String groupTitle = editText.getText().toString();
                        if (CommonUtil.isBlank(groupTitle)) {
                            ToastUtils.showShort(ContactGroupListActivity.this.getApplicationContext(),
                                    R.string.str_group_title_cant_be_empty);
                        } else {
                            new ContactGroupTask(ContactGroupTask.TASK_CREATE_GROUP).execute(groupTitle);
                        }
                    }
                }, null, null);
    }

    private void doDeleteGroup(final ContactGroupEntity group) {
        // Default groups are refused locally with a toast; any other group needs confirmation, and
        // its id becomes the path segment of the delete request.
        if (group.isDefault()) {
            ToastUtils.showShort(ContactGroupListActivity.this, R.string.str_system_group_cant_delete);
        } else {
		    // The group's title fills the placeholder in the confirmation message.
		    String message = String.format(getString(R.string.str_sure_to_delete_group), group.getTitle());
		    DialogManager.showDialog(ContactGroupListActivity.this, message, 
                new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ContactGroupTask(ContactGroupTask.TASK_DELETE_GROUP).execute(group.id);
				}
			}, null, null);
        }
    }

    /**
     * The input dialog is prefilled with the current title; execute gets the id first and the
     * title second, the order doInBackground reads for TASK_EDIT_GROUP.
     */
    private void doUpdateGroup(final ContactGroupEntity group) {
        DialogManager.showInputDialog(ContactGroupListActivity.this,
                getString(R.string.str_edit_group), group.getTitle(),
                new DialogManager.InputDialogOnClickListener() {
                    @Override
                    public void onClick(EditText editText, DialogInterface dialog, int which) {
                        String groupTitle = editText.getText().toString();
                        if (CommonUtil.isBlank(groupTitle)) {
                            ToastUtils.showShort(ContactGroupListActivity.this.getApplicationContext(),
                                    R.string.str_group_title_cant_be_empty);
                        } else {
                            new ContactGroupTask(ContactGroupTask.TASK_EDIT_GROUP)
                                    .execute(group.id, groupTitle);
                        }
                    }
                }, null, null);
    }
    
    private class ContactGroupAdapter extends AbsNormalListAdapter<ContactGroupEntity> {
        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click listeners look groups up by position instead.
            return 0;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Recycled rows are reused and only new rows are inflated; the title is set on every
	        // call so reused rows show the right group.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_contact_group_list_item, parent, false);
	        }
	        
	        ContactGroupEntity groupEntity = getItem(position);
	        TextView textView = (TextView)convertView.findViewById(R.id.text);
	        textView.setText(groupEntity.getTitle());

	        return convertView;
		}
    }

    /**
     * One task class runs four operations selected by the code passed to the constructor;
     * execute's positional params must hold the Strings that operation casts.
     */
    private class ContactGroupTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private static final int TASK_CREATE_GROUP = 100;
        private static final int TASK_LOAD_GROUP = 200;
        private static final int TASK_DELETE_GROUP = 300;
        private static final int TASK_EDIT_GROUP = 400;

        private int task = -1;

        public ContactGroupTask(int task) {
            super(ContactGroupListActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // A task code outside the four cases leaves data null.
            ResultData data = null;

            switch (task) {
                case TASK_CREATE_GROUP :
                    data = createGroup((String) params[0]);
                    break;
                case TASK_LOAD_GROUP :
                    data = loadContactGroup();
                    break;
                case TASK_DELETE_GROUP :
                    data = deleteGroup((String) params[0]);
                    break;
                case TASK_EDIT_GROUP :
                    data = updateGroup((String) params[0], (String) params[1]);
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Results are dropped when the task was cancelled or the activity is finishing, so no
            // toast, reload or adapter update reaches a closing screen.
            if (!isCancelled() && !ContactGroupListActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_DELETE_GROUP:
                        case TASK_CREATE_GROUP:
                        case TASK_EDIT_GROUP:
                            // RESULT_OK tells the caller the groups changed; a fresh load task
                            // then replaces the list with the server's current groups.
                            ContactGroupListActivity.this.setResult(Activity.RESULT_OK);
                            new ContactGroupTask(TASK_LOAD_GROUP).execute();
                            break;
                        case TASK_LOAD_GROUP:
                            // On success the payload is the parsed list, because loadContactGroup
                            // swaps the raw response string for it.
                            adapter.setDatas((List<ContactGroupEntity>) data.getData());
                            break;
                    }
                } else {    
                    // A null result shows no toast.
                    if(data != null){
                      ToastUtils.showShort(ContactGroupListActivity.this.getApplicationContext(), data.getMessage());
                    }
                
                }
            }
        }

        private ResultData createGroup(String name) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("title", name);
            // Creation posts the new title as the form field "title".
            return APIHttp.post("https://iapi.app.example/iapi/contact/group/", values);
        }

        private ResultData loadContactGroup() {
            ResultData data = APIHttp.get("https://iapi.app.example/iapi/contact/group/");
            if (ResultManager.isOk(data)) {
                try {
                    List<ContactGroupEntity> groups = new ArrayList<>();

                    // The response body is a JSON array of group objects. data is switched to the
                    // list only if every element parses; otherwise it becomes a failure.
                    JSONArray array = new JSONArray((String) data.getData());
                    int size = array.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject object = array.getJSONObject(i);
                        ContactGroupEntity group = ContactGroupEntity.getInstanceFromJson(object);
                        groups.add(group);
                    }

                    data.setData(groups);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse error discards the partly filled list and returns a failure result
                    // with a fixed message, so onPostExecute toasts it and never casts the raw
                    // string.
                    data = ResultManager.createFailData("数据错误");
                }
            }

            return data;
        }

        private ResultData deleteGroup(String groupId) {
            // The group id is inserted as a path segment; update uses the same URL pattern.
            String url = String.format("https://iapi.app.example/iapi/contact/group/%s/", groupId);
            return APIHttp.delete(url);
        }

        private ResultData updateGroup(String groupId, String name) {
            String url = String.format("https://iapi.app.example/iapi/contact/group/%s/", groupId);
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("title", name);
            // Renaming sends the new title with PUT under the same "title" key used for creation.
            return APIHttp.put(url, values);
        }
    }
}
