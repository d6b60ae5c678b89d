/*
 * Changes the account password. changePassword validates the three fields, and if they pass,
 * ResetPasswordTask sends the old and new password as a PUT off the UI thread and reports the
 * outcome. Nothing is kept between attempts beyond the field contents.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText oldPassword;
    private EditText password;
    private EditText confirmPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        oldPassword = (EditText)findViewById(R.id.old_password);
        password = (EditText)findViewById(R.id.password);
        confirmPassword = (EditText)findViewById(R.id.password_confirm);
        findViewById(R.id.change_password).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.change_password:
                changePassword();
                break;
        }
    }

    private void changePassword() {
        String oldPwd = oldPassword.getText().toString();
        String newPwd = password.getText().toString();
        String confirmPwd = confirmPassword.getText().toString();

        // Checks run in order and stop at the first failure, each with its own toast. The order
        // is: any blank field, a new password under 4 characters (for example "abc"), a new
        // password equal to the old one, then a confirmation mismatch.
        if(CommonUtil.isBlank(oldPwd)|| CommonUtil.isBlank(newPwd)||CommonUtil.isBlank(confirmPwd)){
            ToastUtils.showShort(this,R.string.str_password_info_cant_be_empty);
        }else if(newPwd.length()<4){
            ToastUtils.showShort(this,R.string.str_reg_password_fill_tip);
        }else if(oldPwd.equals(newPwd)){
            ToastUtils.showShort(this,R.string.str_old_pwd_new_pwd_cant_be_same);
        }else if(!newPwd.equals(confirmPwd)){
            ToastUtils.showShort(this,R.string.str_reg_password_confirm_error);
        }else{
            // Only the old and new password are passed, because the confirmation is already known
            // to equal the new one.
            new ResetPasswordTask().execute(oldPwd, newPwd);
        }
    }

    private class ResetPasswordTask extends MyLoadingAsyncTask<Object,Void,ResultData>{

        public ResetPasswordTask() {
            super(ChangePasswordActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            HashMap<String,String> values = new HashMap<>();
            values.put("old_password",(String)params[0]);
            // The server takes the new password twice, and both keys carry params[1] because
            // equality was checked before the task started.
            values.put("new_password1",(String)params[1]);
            values.put("new_password2",(String)params[1]);
            return APIHttp.put("https://iapi.server.example/iapi/user/password/change/", values);
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Skips all UI work if the activity is already closing.
            if(isFinishing()){
                return;
            }

            // Success shows a toast and leaves the screen. On failure the server message is shown
            // only when a result object exists; otherwise nothing appears.
            if(ResultManager.isOk(data)){
                ToastUtils.showShort(getApplicationContext(), R.string.str_password_change_success);
                onBackPressed();
            }else{
                if(data!=null){
                    ToastUtils.showShort(getApplicationContext(),data.getMessage());
                }
            }
        }
    }
}
