/*
 * Collects a bank card number, a bank chosen from a popup list, the account holder name, an ID
 * number and a mobile number, then posts them to a bind endpoint in the background. The popup
 * lists the keys of ThirdConstants.BANK_INFO_LIST. Picking a row stores that key in currentBankId
 * and shows the name mapped to it. submit checks that all five values are non-blank before it
 * starts BindBankTask, whose varargs are read by position. When the server reports OK and the JSON
 * orderStatus is "1", RESULT_OK is set, and any OK response that parses closes the screen.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.third.ThirdConstants;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindBankActivity extends BaseToolBarActivity implements View.OnClickListener {
    private EditText bankNo = null;
    private TextView bankName = null;
    private EditText bankAccountName = null;
    private EditText idNo = null;
    private EditText mobile = null;
    private View bankIdChoice = null;

    /**
     * Holds the key picked in the popup. It stays empty until a row is tapped, so submit's blank
     * check blocks sending before a bank is chosen.
     */
    private String currentBankId = "";

    /**
     * Created on the first popup and reused afterwards, so its id list is copied from
     * BANK_INFO_LIST once per activity instance.
     */
    private BankChoiceAdapter bankChoiceAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank);

        bankNo = (EditText) findViewById(R.id.bank_no);
        bankName = (TextView) findViewById(R.id.bank_choice_input);
        bankAccountName = (EditText) findViewById(R.id.name);
        idNo = (EditText) findViewById(R.id.id_no);
        mobile = (EditText) findViewById(R.id.mobile_no);
        bankIdChoice = findViewById(R.id.select_bank_id);

        Button bindBtn = (Button) findViewById(R.id.bind_btn);
        bindBtn.setBackgroundColor(AppData.getAppGlobalColor());
        bindBtn.setOnClickListener(this);
        bankIdChoice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_bank_id:
                showBankChoicePopup();
                break;
            case R.id.bind_btn:
                submit();
                break;
        }
    }

    private void submit() {
        String bNo = bankNo.getText().toString();
        String bAccountName = bankAccountName.getText().toString();
        String pId = idNo.getText().toString();
        String bMobile = mobile.getText().toString();
        // A single generic toast covers whichever field is blank; what counts as blank is decided
        // by CommonUtil.isBlank.
        if (CommonUtil.isBlank(bNo) || CommonUtil.isBlank(currentBankId) || CommonUtil.isBlank(bAccountName) || CommonUtil.isBlank(pId) || CommonUtil.isBlank(bMobile)) {
            ToastUtils.showShort(this, "请您填写相关信息");
        } else {
            // The argument order must match the indices read in doInBackground: 0 mobile, 1 bank
            // id, 2 account name, 3 card number, 4 ID number.
            new BindBankTask().execute(bMobile, currentBankId, bAccountName, bNo, pId);
        }
    }

    private void showBankChoicePopup() {
        // A new PopupWindow and ListView are built on each tap; only the adapter is shared between
        // them.
        final PopupWindow popupWindow = new PopupWindow();
        ListView listView = new ListView(this);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        listView.setSelector(R.color.transparent);
        if (bankChoiceAdapter == null) {
            bankChoiceAdapter = new BankChoiceAdapter();
        }

        listView.setAdapter(bankChoiceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the bank id key rather than the display name, so the label text
                // is looked up again in the map.
                currentBankId = (String) parent.getAdapter().getItem(position);
                bankName.setText(ThirdConstants.BANK_INFO_LIST.get(currentBankId));
                popupWindow.dismiss();
            }
        });

        popupWindow.setContentView(listView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(CommonUtil.dip2px(this, 192));
        // Being focusable and outside-touchable, together with the background drawable set below,
        // lets a touch outside the popup or the back key dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
        // showAsDropDown places the popup below the anchor's bottom edge, and the negative offset
        // pulls it back up. For a 48dp-tall anchor the offset is -40dp, so the popup's top sits
        // 8dp below the anchor's top.
        popupWindow.showAsDropDown(bankIdChoice, 0, -bankIdChoice.getHeight() + CommonUtil.dip2px(this, 8));
    }

    private class BankChoiceAdapter extends BaseAdapter {
        /**
         * Row order follows the keySet iteration order of BANK_INFO_LIST, which depends on that
         * map's implementation.
         */
        private List<String> bankIds = new ArrayList<>();

        public BankChoiceAdapter() {
            for (String id : ThirdConstants.BANK_INFO_LIST.keySet()) {
                bankIds.add(id);
            }
        }

        @Override
        public int getCount() {
            return bankIds.size();
        }

        @Override
        public Object getItem(int position) {
            return bankIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler identifies the chosen bank through
            // position and getItem instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and their text is reset on every call so no stale bank
            // name stays visible.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_bind_bank_choice_item, parent, false);
            }
            TextView t = (TextView) convertView.findViewById(R.id.text);
            t.setText(ThirdConstants.BANK_INFO_LIST.get(bankIds.get(position)));
            return convertView;
        }
    }

    private class BindBankTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private String mobile = "";
        private String bankId = "";
        private String accountName = "";
        private String bankAccountNo = "";
        private String certNo = "";

        public BindBankTask() {
            super(BindBankActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            mobile = (String) params[0];
            bankId = (String) params[1];
            accountName = (String) params[2];
            bankAccountNo = (String) params[3];
            certNo = (String) params[4];

            RequestParams values = new RequestParams();
            values.put("mobile", mobile);
            values.put("bankId", bankId);
            values.put("accountName", accountName);
            values.put("bankAccountNo", bankAccountNo);
            // The certificate type is fixed at "1" for every request; only the number comes from
            // the form.
            values.put("certType", "1");
            values.put("certNo", certNo);

            return WAPIHttp.post(APIUrls.URL_BIND_USER_BANK_JN,
                    values);
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);

            // UI work is skipped if the activity is already finishing when the response arrives.
            if (!isFinishing()) {
                if (ResultManager.isOk(resultData)) {
                    try {
                        // The response data must be a JSON string. A non-String value or malformed
                        // JSON goes to the catch block, which only prints the trace, so the screen
                        // stays open and no toast appears.
                        JSONObject jsonObject = new JSONObject((String) resultData.getData());
                        if (jsonObject.optString("orderStatus").equals("1")) {
                            ToastUtils.showShort(BindBankActivity.this, "绑定成功");
                            BindBankActivity.this.setResult(RESULT_OK);
                        } else {
                            ToastUtils.showShort(BindBankActivity.this, "绑定失败");
                        }
                        // This is reached for both orderStatus outcomes, so a bind the server
                        // rejects also closes the screen; only "1" sets RESULT_OK beforehand.
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a request-level failure the screen stays open, so the user can retry.
                    ToastUtils.showShort(BindBankActivity.this, "绑定失败");
                }
            }
        }
    }
}
