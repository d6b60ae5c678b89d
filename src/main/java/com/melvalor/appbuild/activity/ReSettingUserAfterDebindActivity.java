/*
 * Lets a user whose account was tied to a third-party login pick a new username and password, then
 * unbinds that third-party account. onCreate reads which provider to unbind from the intent extras
 * and builds the username hint from the allowed registration types. The confirm button runs
 * submit, which checks the fields and starts ReSettingTask. The task first sends the old username,
 * new username and new password to the server, and calls the chosen provider's debind only after
 * that succeeds. On overall success, onPostExecute resets that provider's local state, sets
 * RESULT_OK and closes the screen.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.third.TencentHelper;
import com.melvalor.appbuild.third.WeChatManager;
import com.melvalor.appbuild.third.WeiboManager;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 解绑第三方账号后重设账号信息
 */
public class ReSettingUserAfterDebindActivity extends BaseActivity implements View.OnClickListener{
    private EditText user;
    private EditText pwd;
    private EditText confirmPwd;

    /**
     * Values carried in the "debind_task" extra. They pick which provider ReSettingTask unbinds
     * and later resets. Any other value, such as the default -1, matches no switch case, so only
     * the account update runs.
     */
    public static final int DEBIND_WEIBO = 1;
    public static final int DEBIND_TENCENT = 2;
    public static final int DEBIND_WECHAT = 3;
    /**
     * Allowed registration types taken from AppData in onCreate. submit reads this list again, so
     * it relies on onCreate having run first.
     */
    private List<String> regType = null;

    //1为weibo、2为tencent、3为weixin
    private int debindTask = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras, debindTask keeps -1 and no provider is unbound.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            debindTask = bundle.getInt("debind_task");
        }
        setContentView(R.layout.activity_resetting_user_after_debind);

        user = (EditText) findViewById(R.id.username);
        pwd = (EditText) findViewById(R.id.password);
        confirmPwd = (EditText) findViewById(R.id.password_confirm);
        findViewById(R.id.confirm).setOnClickListener(this);

        String hint;
        StringBuilder sb = new StringBuilder();
        // "normal" yields all three labels. Otherwise only "email" and "phone" entries add labels,
        // in list order, so ["phone", "email"] gives "Phone/Mail/" before the trailing slash is
        // cut.
        regType = AppData.getApp().regType;
        if(regType.size() > 0){
            if(regType.contains("normal")){
                sb.delete(0, sb.length());
                sb.append(getString(R.string.str_username)).append("/");
                sb.append(getString(R.string.str_mail)).append("/");
                sb.append(getString(R.string.str_phone)).append("/");
            }else{
                for(String type : regType){
                    if(type.equals("email")){
                        sb.append(getString(R.string.str_mail)).append("/");
                    }else if(type.equals("phone")){
                        sb.append(getString(R.string.str_phone)).append("/");
                    }
                }
            }

            hint = sb.toString();
            // This drops the trailing "/" left by the loop. For example, "Mail/Phone/" becomes
            // "Mail/Phone". With none of these types listed, the hint from the layout stays.
            if(hint.length() > 0){
                user.setHint(hint.subSequence(0, hint.length() - 1));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm: {
                submit();
                break;
            }
        }
    }

    private void submit() {
        String newUserName = user.getText().toString();
        String newPwd = pwd.getText().toString();
        String newConfirmPwd = confirmPwd.getText().toString();

        // The checks run in a fixed order: empty fields, username format by regType, password
        // length, then matching confirmation. The first failure shows a toast and returns, so no
        // task is started.
        if (CommonUtil.isBlank(newUserName) || CommonUtil.isBlank(newPwd) || CommonUtil.isBlank(newConfirmPwd)) {
            ToastUtils.showShort(this, R.string.str_user_info_cant_be_empty);
            return;
        }
        // With "normal", any username of 5 or more characters passes, so "abcd" is rejected and
        // "abcde" is accepted.
        if(regType.contains("normal")){
            if (newUserName.length() < 5) {
                ToastUtils.showShort(this, R.string.str_reg_username_fill_tip);
                return;
            }
        }else if(regType.contains("phone") && regType.contains("email")){
            if(!(CommonUtil.isPhoneNumber(newUserName) || CommonUtil.isMail(newUserName))){
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_username_format_error);
                return;
            }
        }else{
            if(regType.contains("phone") && !CommonUtil.isPhoneNumber(newUserName)){
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_phone_format_error);
                return;
            }
            if(regType.contains("email") && !CommonUtil.isMail(newUserName)){
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_mail_format_error);
                return;
            }
        }
        // The password needs at least 4 characters, so "abc" fails and "abcd" passes.
        if (newPwd.length() < 4) {
            ToastUtils.showShort(this, R.string.str_reg_password_fill_tip);
            return;
        }
        if (!newPwd.equals(newConfirmPwd)) {
            ToastUtils.showShort(this, R.string.str_reg_password_confirm_error);
            return;
        }

        ReSettingTask task = new ReSettingTask(debindTask);
        task.execute(newUserName, newPwd);
    }

    private class ReSettingTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private int task = -1;
        private String username = "";
        private String pwd = "";

        public ReSettingTask(int task) {
            super(ReSettingUserAfterDebindActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // Arguments arrive in the order submit passes them: username, then password.
            this.username = (String) params[0];
            this.pwd = (String) params[1];

            HashMap<String, String> values = new HashMap<String, String>();
            // The current account's username tells the server which account to rename.
            values.put("old_username", Account.getUser().username);
            values.put("new_pwd", pwd);
            values.put("new_username", username);

            ResultData rs = APIHttp.put("https://iapi.service.example/iapi/user/fix/", values);
            // Debind runs only after the server accepts the update. If the update fails, its
            // result is returned and no provider is touched. Otherwise the provider's debind
            // result replaces it and becomes the final outcome.
            if (ResultManager.isOk(rs)) {
                switch (task) {
                    case DEBIND_WEIBO: {
                        rs = WeiboManager.debind();
                        break;
                    }
                    case DEBIND_TENCENT: {
                        rs = TencentHelper.debind();
                        break;
                    }
                    case DEBIND_WECHAT: {
                        rs = WeChatManager.debind();
                        break;
                    }
                }
            }
            return rs;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // Skips all UI work once the activity is closing.
            if (isFinishing()) {
                return;
            }

            if (ResultManager.isOk(resultData)) {
                // Local provider state is reset only when both the update and the debind
                // succeeded.
                switch (task) {
                    case DEBIND_WEIBO: {
                        WeiboManager.reset();
                        break;
                    }
                    case DEBIND_TENCENT: {
                        TencentHelper.reset();
                        break;
                    }
                    case DEBIND_WECHAT: {
                        WeChatManager.reset();
                        break;
                    }
                }
                setResult(RESULT_OK);
                onBackPressed();
            } else {
                // A null result shows no message.
                if (resultData != null) {
                    ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
                }
            }
        }
    }
}
