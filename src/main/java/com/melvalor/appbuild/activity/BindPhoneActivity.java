/*
 * Lets the user bind, rebind or confirm a mobile number with an SMS code, and picks the flow from
 * the "scene" extra read in onCreate. Button clicks run validation helpers, which start BindTask
 * with a task code as the first parameter. BindTask performs the request off the UI thread, and
 * its onPostExecute branches on that code. The click handler and the task result share smsCodeOK
 * and sceneStr. In the change and after-registration scenes, the first successful click only
 * verifies the code, and only a later click binds or returns RESULT_OK.
 */
package com.melvalor.appbuild.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/** 重新绑定电话和手机号 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener {
    //  场景参数 
    public static final String BIND_SCENE_BIND = "bind";                    // 用户直接绑定一个手机号
    public static final String BIND_SCENE_CHANGE_BIND = "change_bind";      // 用户更换绑定的手机号
    public static final String BIND_SCENE_AFTER_REG = "after_reg";          // 用户注册流程中绑定手机

    private EditText boundPhone;    // 已经绑定的手机号
    private EditText phone;         // 需要绑定的手机号
    private EditText verifyCode;    // 验证码
    /**
     * Scene read from the "scene" extra. It stays empty when no extras are passed, and onClick
     * treats that the same as the plain bind scene.
     */
    private String sceneStr = "";
    /**
     * Set once the server accepts a code check. In the change and after-registration scenes it
     * turns the next bind-button click from verifying into binding or finishing.
     */
    private boolean smsCodeOK = false;
    private Button bindBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_phone);

        boundPhone = (EditText) findViewById(R.id.last_phone);
        phone = (EditText) findViewById(R.id.phone);
        verifyCode = (EditText) findViewById(R.id.verify_code);
        bindBtn = (Button) findViewById(R.id.bind_btn);
        bindBtn.setOnClickListener(this);
        findViewById(R.id.send_verification).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            // A missing or unknown scene leaves every field editable, the same as BIND_SCENE_BIND,
            // whose branch changes nothing.
            sceneStr = bundle.getString("scene", "");
            // After registration the number comes from the "phone" extra and is locked, so the
            // user can only verify the code for that number.
            if (sceneStr.equals(BIND_SCENE_AFTER_REG)) {
                String phoneNumber = bundle.getString("phone");
                phone.setText(phoneNumber);
                phone.setEnabled(false);
            } else if (sceneStr.equals(BIND_SCENE_BIND)) {
            }  else if (sceneStr.equals(BIND_SCENE_CHANGE_BIND)) {
                // For a number change, the current number is taken from the user's lastname field
                // and locked, so the first step verifies a code for that number. The button shows
                // the next-step label until that check succeeds.
                String lastName = Account.getUser().lastname;
                phone.setText(lastName);
                phone.setEnabled(false);
                bindBtn.setText("下一步");
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_btn:
                // Change scene: the first click checks the code for the old number, and a click
                // after a successful check binds the newly entered number.
                if (BIND_SCENE_CHANGE_BIND.equals(sceneStr)) {
                    if (smsCodeOK) {
                        doBindPhone();
                    } else {
                        checkSmsCode();
                    }
                } else if (BIND_SCENE_AFTER_REG.equals(sceneStr)) {
                    // After registration no bind request is made here: once the code checks out, a
                    // further click returns RESULT_OK and closes the screen.
                    if (smsCodeOK) {
                        setResult(RESULT_OK);
                        onBackPressed();
                    } else {
                        checkSmsCode();
                    }
                } else {
                    // Any other scene, including an empty one, binds directly with the number and
                    // code entered.
                    doBindPhone();
                }
                break;
            case R.id.send_verification:
              sendVerification();
                break;
        }
    }

    private void sendVerification() {
        String phoneNumber = phone.getText().toString();

        // A number passes when it is non-blank and at least 11 characters long, so a 10-character
        // entry gets the format-error toast. checkSmsCode and doBindPhone repeat the same rule.
        if(!CommonUtil.isBlank(phoneNumber) && phoneNumber.length()>=11 ) {
            new BindTask().execute(BindTask.TASK_GET_SMS_CODE, phoneNumber);
        }else{
            ToastUtils.showShort(this,R.string.str_reg_phone_format_error);
        }
    }

    private void checkSmsCode() {
        String phoneNumber = phone.getText().toString();

        if(!CommonUtil.isBlank(phoneNumber) && phoneNumber.length()>=11 ) {
            String smsCode = verifyCode.getText().toString();
            if (CommonUtil.isBlank(smsCode)) {
                ToastUtils.showShort(this, R.string.str_verification_info_cant_be_empty);
            } else {
                // Number and code both go to the server, and a success sets smsCodeOK in
                // BindTask.onPostExecute.
                new BindTask().execute(BindTask.TASK_CHECK_SMS_CODE, phoneNumber, smsCode);
            }
        }else{
            ToastUtils.showShort(this,R.string.str_reg_phone_format_error);
        }
    }

    private void doBindPhone() {
        String phoneNumber = phone.getText().toString();

        if(!CommonUtil.isBlank(phoneNumber) && phoneNumber.length()>=11 ){
            String smsCode = verifyCode.getText().toString();
            if (CommonUtil.isBlank(smsCode)) {
                ToastUtils.showShort(this, R.string.str_verification_info_cant_be_empty);
            } else {
                // On success the task sets RESULT_OK and leaves the screen.
                new BindTask().execute(BindTask.TASK_BIND_PHONE, phoneNumber, smsCode);
            }
        }else{
            ToastUtils.showShort(this,R.string.str_reg_phone_format_error);

        }
    }


    /**
     * Runs one of three requests, chosen by the Integer code in params[0]. The further params are
     * the number and, for bind and check, the SMS code, cast back to String in doInBackground.
     */
    private class BindTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private static final int TASK_GET_SMS_CODE = 100;
        private static final int TASK_BIND_PHONE = 200;
        private static final int TASK_CHECK_SMS_CODE = 300;

        /**
         * Recorded in doInBackground from params[0] so that onPostExecute knows which result it is
         * handling. It is -1 until then.
         */
        private int task = -1;

        public BindTask() {
            super(BindPhoneActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            task = (Integer) params[0];
            switch (task) {
                case TASK_GET_SMS_CODE:
                    data = Account.getSmsCode((String) params[1]);
                    break;
                case TASK_BIND_PHONE:
                    String phone = (String) params[1];
                    String smsCode = (String) params[2];
                    data = bindPhone(phone, smsCode);
                    break;
                case TASK_CHECK_SMS_CODE:
                    data = Account.checkSmsCode((String) params[1], (String) params[2]);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            // Results that arrive after the activity has begun closing are dropped, so no UI is
            // touched.
            if (isFinishing()) {
                return;
            }

            if (ResultManager.isOk(data)) {
                switch (task) {
                    case TASK_GET_SMS_CODE:
                        // For the SMS request, the data returned by the server is shown as the
                        // toast text.
                        ToastUtils.showShort(getApplicationContext(), (String) data.getData());
                        break;
                    case TASK_BIND_PHONE:
                        setResult(RESULT_OK);
                        onBackPressed();
                        break;
                    case TASK_CHECK_SMS_CODE:
                        smsCodeOK = true;
                        // Outside the after-registration scene, a passed check clears and unlocks
                        // the number field so the user can type the new number, and the button
                        // switches to the bind label.
                        if (!BIND_SCENE_AFTER_REG.equals(sceneStr)) {
                            phone.setText(null);
                            phone.setEnabled(true);
                            bindBtn.setText("绑定手机");
                            ToastUtils.showLong(getAct(),"验证成功，请输入您要绑定的手机号");
                        }
                        break;
                }
            } else {
                // Any failed request shows the server's message and leaves smsCodeOK unchanged.
                ToastUtils.showShort(getApplicationContext(), data.getMessage());
            }
        }

        /**
         * Sends the number under the key last_name, together with the code, as a PUT, and returns
         * the ResultData from APIHttp unchanged.
         */
        private ResultData bindPhone(String phone, String smsCode) {
            String url = "https://iapi.server.example/iapi/user/bindphone/";
            HashMap<String, String> values = new HashMap<>();
            values.put("last_name", phone);
            values.put("smscode", smsCode);
            return APIHttp.put(url, values);
        }
    }

}
