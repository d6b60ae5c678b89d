/*
 * Registration screen. onCreate builds the username hint from the allowed registration types, and
 * submit checks the fields. A username that is a phone number first goes to BindPhoneActivity with
 * scene "after_reg". Only when that screen returns RESULT_OK does onActivityResult start RegTask.
 * Any other username starts RegTask at once. RegTask registers the user, logs in, reports register
 * points when enabled and refreshes permissions. onPostExecute then sends a mail-address username
 * to BindMailActivity, whose RESULT_OK ends this screen. Other usernames end the screen right away
 * with RESULT_OK.
 */
package com.melvalor.appbuild.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.manager.UserPointManager;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;

public class RegActivity extends BaseActivity implements View.OnClickListener {

    private EditText username;
    private EditText pwd;
    private EditText pwdConfirm;
    private Button signUp;
    private List<String> regType = null;

    /**
     * Request codes that let onActivityResult tell which verification screen returned.
     */
    private static final int REQUEST_BIND_PHONE = 100;
    private static final int REQUEST_BIND_MAIL = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        username = (EditText) findViewById(R.id.username);
        pwd = (EditText) findViewById(R.id.password);
        pwdConfirm = (EditText) findViewById(R.id.password_confirm);
        signUp = (Button) findViewById(R.id.sign_up_btn);
        signUp.setOnClickListener(this);
        String hint;
        StringBuilder sb = new StringBuilder();
        regType = AppData.getApp().regType;
        // The hint follows the same rules as on the debind screen. "normal" lists username, mail
        // and phone. Otherwise only the email and phone entries add labels, in list order.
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
            // As in the other screens, this strips the final "/" from the joined labels, if any.
            if(hint.length() > 0){
                username.setHint(hint.subSequence(0, hint.length() - 1));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_btn: {
                submit();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as backing out of phone binding, leaves this
        // screen open and sends no registration.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BIND_MAIL: {
                    setResult(RESULT_OK);
                    onBackPressed();
                    break;
                }
                case REQUEST_BIND_PHONE: {
                    // Reads the fields again when the phone screen returns. The values sent are
                    // whatever the inputs hold at that moment, and submit's checks are not
                    // repeated.
                    String name = username.getText().toString();
                    String password = pwd.getText().toString();
                    RegTask task = new RegTask();
                    task.execute(name, password);
                    break;
                }
            }
        }
    }

    private void submit() {
        String userName = username.getText().toString();
        String password = pwd.getText().toString();
        String passwordConfirm = pwdConfirm.getText().toString();

        // Checks run in order: empty fields, username format by regType, password of at least 4
        // characters, then matching confirmation. The first failure shows a toast and stops.
        if (CommonUtil.isBlank(userName) || CommonUtil.isBlank(password) ||
                CommonUtil.isBlank(passwordConfirm)) {
            ToastUtils.showShort(this, R.string.str_user_info_cant_be_empty);
            return;
        }
        // With "normal", only length is checked, so "abcd" fails and "abcde" passes.
        if (regType.contains("normal")) {
            if (userName.length() < 5) {
                ToastUtils.showShort(this, R.string.str_reg_username_fill_tip);
                return;
            }
        } else if (regType.contains("phone") && regType.contains("email")) {
            if(!(CommonUtil.isPhoneNumber(userName) || CommonUtil.isMail(userName))) {
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_username_format_error);
                return;
            }
        } else {
            if(regType.contains("phone") && !CommonUtil.isPhoneNumber(userName)) {
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_phone_format_error);
                return;
            }
            if(regType.contains("email") && !CommonUtil.isMail(userName)) {
                ToastUtils.showShort(getApplicationContext(), R.string.str_reg_mail_format_error);
                return;
            }
        }
        if (password.length() < 4) {
            ToastUtils.showShort(this, R.string.str_reg_password_fill_tip);
            return;
        }
        if (!password.equals(passwordConfirm)) {
            ToastUtils.showShort(this, R.string.str_reg_password_confirm_error);
            return;
        }

        // This test runs after validation whatever regType is. Under "normal", a username of 5 or
        // more characters that is a phone number still goes through phone binding first.
        if(CommonUtil.isPhoneNumber(userName)) {

            Bundle extras = new Bundle();
            extras.putString("phone", userName);
            extras.putString("scene", "after_reg");

            Intent it = new Intent(this, BindPhoneActivity.class);
            it.putExtras(extras);
            startActivityForResult(it, REQUEST_BIND_PHONE);
        } else {
            RegTask task = new RegTask();
            task.execute(userName, password);
        }
    }

    private class RegTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        public RegTask() {
            super(RegActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // Arguments arrive in the order passed to execute: username, then password.
            String userName = (String) params[0];
            String password = (String) params[1];

            HashMap<String, String> values = new HashMap<String, String>();
            values.put("username", userName);
            // The same password fills both fields, because submit already checked that the
            // confirmation matches.
            values.put("password1", password);
            values.put("password2", password);
            values.put("agreement", "true");
            ResultData result = APIHttp.post("https://iapi.service.example/iapi/user/register/", values);

            // 注册成功
            if (ResultManager.isOk(result)) {
                // After registration succeeds, the login result replaces it. A failed login is
                // therefore what onPostExecute reports.
                result = Account.login(userName, password);
                //启用积分且配置了注册积分时上报
                if(UserPointManager.enablePoint() && UserPointManager.getUserPointByName("register")
                        != null) {
                    UserPointManager.postUserPoint("register");
                }
                // Permissions are refreshed only after a successful login, and the refresh result
                // becomes the final outcome.
                if (ResultManager.isOk(result) && PermissionManager.enablePermission()) {
                    result = PermissionManager.refresh();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);

            // Skips all UI work once the activity is closing.
            if (isFinishing()) {
                return;
            }

            if (ResultManager.isOk(resultData)) {
                // Uses the name of the account now logged in, as set by Account.login, not the
                // text in the input.
                String username = Account.getUser().username;
                // A mail-address username keeps this screen open until BindMailActivity returns
                // RESULT_OK through onActivityResult.
                if (CommonUtil.isMail(username)) {
                    Bundle extras = new Bundle();
                    extras.putString("scene", "after_reg");
                    extras.putString("mail", username);

                    Intent it = new Intent(RegActivity.this, BindMailActivity.class);
                    it.putExtras(extras);
                    startActivityForResult(it, REQUEST_BIND_MAIL);
                } else {
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            } else if (resultData != null) {
                ToastUtils.showShort(getApplicationContext(), resultData.getMessage());
            }
        }
    }
}
