/*
 * Resets a password by phone in two steps: request an SMS code, then submit the phone number, the
 * code and a new password typed twice. Both buttons route through onClick, check their fields on
 * the UI thread and start a ForgotTask whose first argument selects the request. The task stores
 * that choice so onPostExecute can tell which reply arrived. A failure shows the server message; a
 * success either shows the text returned for the code request or confirms the reset and leaves the
 * screen.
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
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.HashMap;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener{
    private EditText phone = null;
    private EditText verifyCode = null;
    private EditText pwd = null;
    private EditText pwdConfirm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        phone = (EditText) findViewById(R.id.phone);
        verifyCode = (EditText) findViewById(R.id.verify_code);
        pwd = (EditText) findViewById(R.id.password);
        pwdConfirm = (EditText) findViewById(R.id.password_confirm);
        findViewById(R.id.send_verification).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_verification:
                sendVerification();
                break;
            case R.id.ok_btn:
                doResetPassword();
                break;
        }
    }

    private void sendVerification() {
        String phoneNumber = phone.getText().toString();
        // The only phone checks are blankness and a length of at least 11 characters, with no
        // digit check. A 10-character entry is rejected; anything of 11 or more characters is
        // sent.
        if(CommonUtil.isBlank(phoneNumber) || phoneNumber.length() < 11) {
            ToastUtils.showShort(this, R.string.str_reg_phone_format_error);
            return;
        }

        new ForgotTask().execute(ForgotTask.TASK_GET_SMS_CODE, phoneNumber);
    }

    private void doResetPassword() {
        String phoneNumber = phone.getText().toString();
        if(CommonUtil.isBlank(phoneNumber) || phoneNumber.length() < 11) {
            ToastUtils.showShort(this, R.string.str_reg_phone_format_error);
            return;
        }

        // Checks run in order (phone, code, both passwords non-blank, then equality), and the
        // first one that fails shows its toast and stops.
        String smsCode = verifyCode.getText().toString();
        if(CommonUtil.isBlank(smsCode)) {
            ToastUtils.showShort(this, R.string.str_verification_info_cant_be_empty);
            return;
        }

        String password = pwd.getText().toString();
        String password2 = pwdConfirm.getText().toString();
        if(CommonUtil.isBlank(password) || CommonUtil.isBlank(password2)) {
            ToastUtils.showShort(this, R.string.str_user_info_cant_be_empty);
            return;
        }

        // The two entries must match exactly under String.equals, which is case-sensitive and does
        // no trimming.
        if(password.equals(password2)) {
            new ForgotTask().execute(ForgotTask.TASK_RESET_PASSWORD, phoneNumber, smsCode, password);
        } else {
            ToastUtils.showShort(this, R.string.str_reg_password_confirm_error);
        }
    }

    /**
     * Object parameters let the two requests take different argument lists: [TASK_GET_SMS_CODE,
     * phone] or [TASK_RESET_PASSWORD, phone, code, password].
     */
    private class ForgotTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private static final int TASK_GET_SMS_CODE = 100;
        private static final int TASK_RESET_PASSWORD = 200;
        private int task = -1;

        public ForgotTask() {
            super(ForgotPasswordActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            // The request type is read from params[0] in the background and kept in a field.
            // onPostExecute runs after doInBackground, so it sees the same value when choosing its
            // branch.
            task = (int) params[0];
            switch (task) {
                case TASK_GET_SMS_CODE:
                    data = Account.getSmsCode((String) params[1]);
                    break;
                case TASK_RESET_PASSWORD:
                    HashMap<String, String> values = new HashMap<>();
                    values.put("mobile", (String) params[1]);
                    values.put("smscode", (String) params[2]);
                    // The same password fills both fields because doResetPassword has already
                    // confirmed the two entries match.
                    values.put("new_password1", (String) params[3]);
                    values.put("new_password2", (String) params[3]);
                    data = APIHttp.put("https://iapi.service.example/iapi/user/forget/password/", values);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Replies that arrive while the activity is finishing are dropped, so no toast or
            // navigation comes from a closing screen.
            if(!ForgotPasswordActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_GET_SMS_CODE:
                            // For the code request, the reply's data is shown directly as the
                            // toast text.
                            String showMsg = (String) data.getData();
                            ToastUtils.showShort(getApplicationContext(), showMsg);
                            break;
                        case TASK_RESET_PASSWORD:
                            ToastUtils.showShort(getApplicationContext(), R.string.str_password_reset_success);
                            // After a successful reset, going back returns the user to the screen
                            // that opened this one.
                            onBackPressed();
                            break;
                    }
                } else {
                    ToastUtils.showShort(getApplicationContext(), data.getMessage());
                }
            }
        }
    }
}
