/*
 * Binds an email address to the user account in one of three modes, chosen by the "scene" extra:
 * right after registration, a plain bind, or changing the bound address. In change mode the old
 * address is shown locked next to a code field. The action button first runs a code check, and
 * once that succeeds the form is reset so the next press binds a new address. All three network
 * calls go through BindMailTask, which picks one by its task constant. After a code is sent, a
 * background thread counts down 60 seconds and posts each remaining value to the handler. The send
 * time is also saved in preferences, so reopening the screen resumes the countdown.
 */
package com.melvalor.appbuild.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BindMailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The three constants are compared against the "scene" extra in onCreate, onClick and
     * onBackPressed.
     */
    public static final String BIND_SCENE_AFTER_REG = "after_reg";
    public static final String BIND_SCENE_BIND = "bind";
    public static final String BIND_SCENE_CHANGE_BIND = "change_bind";

    /**
     * This stays empty when there are no extras, so clicks and back presses take the plain bind
     * path.
     */
    private String sceneStr = "";

    private EditText mail = null;
    private EditText mailVerifyCode = null;
    private TextView tip = null;
    private TextView getVerifyCode = null;
    private View verify = null;
    private View bottomDivider = null;
    private Button activeBtn = null;

    /**
     * Used only as a Message.what value for the handler, so sharing the number 300 with a task
     * constant causes no clash.
     */
    private static final int TASK_UPDATE_TIME = 300;

    /**
     * A preferences key storing the formatted time of the last successful code request; the
     * countdown in startVerifyCodeCountdown(false) reads it back.
     */
    public static final String SP_GET_VERIFY_CODE_TIME_OUT = "sp_get_verify_code_time_out";

    /**
     * Set only after a successful code check in change mode; from then on the action button binds
     * instead of checking again.
     */
    private boolean verifyCodeOK = false;

    // 在主线程更新验证码倒计时显示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries a ResultData whose data holds the remaining seconds as a number,
            // which is converted to text below.
            ResultData data = (ResultData) msg.obj;
            switch (msg.what) {
                case TASK_UPDATE_TIME: {
                    String time = String.valueOf(data.getData());
                    // A count of "0" ends the countdown by restoring the default label and
                    // re-enabling the button; any other count is shown in the label instead.
                    if (time.equals("0")) {
                        getVerifyCode.setText(R.string.str_get_verify_code);
                        getVerifyCode.setEnabled(true);
                    } else {
                        getVerifyCode.setText("("+time+")重新获取");
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mail);

        mail = (EditText) findViewById(R.id.mail);
        mailVerifyCode = (EditText) findViewById(R.id.verify_code);
        tip = (TextView) findViewById(R.id.tip);
        getVerifyCode = (TextView) findViewById(R.id.send_verification);
        verify = findViewById(R.id.verify);
        bottomDivider = findViewById(R.id.divier_bottom);
        activeBtn = (Button) findViewById(R.id.active_btn);

        activeBtn.setOnClickListener(this);
        getVerifyCode.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sceneStr = bundle.getString("scene", "");
            if (BIND_SCENE_AFTER_REG.equals(sceneStr)) {
                // 1. 注册成功后绑定邮箱
                String mailAddress = bundle.getString("mail");
                mail.setText(mailAddress);
                // Swipe-back is turned off in this scene, which leaves the back key path, where
                // onBackPressed sets RESULT_OK.
                setSwipeBackEnable(false);
            } else if (BIND_SCENE_CHANGE_BIND.equals(sceneStr)) {
                // 2. 更换绑定邮箱, 先验证原邮箱
                String mailAddress = bundle.getString("mail");
                mail.setText(mailAddress);
                // The old address cannot be edited, and the code field and divider become visible
                // for the verification step.
                mail.setEnabled(false);
                verify.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.VISIBLE);
                tip.setText("验证码已通过邮件形式发送至您的邮箱中");
                activeBtn.setText("下一步");
            }
        }

        // 检测是否获取过验证码, 并发起计数任务
        startVerifyCodeCountdown(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_verification:
                // The field text is sent without validation; in change mode this is the locked
                // original address.
                getVerifyCode(mail.getText().toString());
                break;
            case R.id.active_btn:
                // In change mode the first successful press verifies the code and every later
                // press binds; other scenes bind directly.
                if (sceneStr.equals(BIND_SCENE_CHANGE_BIND)) {
                    if (verifyCodeOK) {
                        submit();
                    } else {
                        checkVerifyCode();
                    }
                } else {
                    submit();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Only the after-registration scene reports RESULT_OK when leaving, even if the user never
        // bound an address.
        if (sceneStr.equals(BIND_SCENE_AFTER_REG)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    private void submit() {
        String mailAddress = mail.getText().toString();
        if (CommonUtil.isBlank(mailAddress)) {
            ToastUtils.showShort(this, R.string.str_mail_address_cant_be_empty);
        } else if (!CommonUtil.isMail(mailAddress)) {
            ToastUtils.showShort(this, R.string.str_mail_address_format_error);
        } else {
            // The address is the only argument; bindMail reads it from index 0.
            new BindMailTask(BindMailTask.TASK_BIND_MAIL).execute(mailAddress);
        }
    }

    private void checkVerifyCode() {
        String mailAddress = mail.getText().toString();
        if (CommonUtil.isBlank(mailAddress)) {
            ToastUtils.showShort(this, R.string.str_mail_address_cant_be_empty);
        } else if (!CommonUtil.isMail(mailAddress)) {
            ToastUtils.showShort(this, R.string.str_mail_address_format_error);
        } else {
            String verifyCode = mailVerifyCode.getText().toString();
            if (CommonUtil.isBlank(verifyCode)) {
                ToastUtils.showShort(this, R.string.str_verification_info_cant_be_empty);
            } else {
                // The code goes first and the address second, matching the (code, mail) order of
                // the inner checkVerifyCode.
                new BindMailTask(BindMailTask.TASK_CHECK_VERIFY_CODE).execute(verifyCode, mailAddress);
            }
        }
    }

    private void getVerifyCode(String mail) {
        new BindMailTask(BindMailTask.TASK_GET_VERIFY_CODE).execute(mail);
    }

    private class BindMailTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        public static final int TASK_BIND_MAIL = 100;
        public static final int TASK_GET_VERIFY_CODE = 200;
        public static final int TASK_CHECK_VERIFY_CODE = 300;

        /**
         * -1 matches no case, so a task built with an unknown constant makes doInBackground return
         * null.
         */
        private int task = -1;

        public BindMailTask(int task) {
            super(BindMailActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... objects) {
            ResultData data = null;

            switch (task) {
                case TASK_BIND_MAIL:
                    data = bindMail((String) objects[0]);
                    break;
                case TASK_GET_VERIFY_CODE:
                    data = requestVerifyCode((String) objects[0]);
                    break;
                case TASK_CHECK_VERIFY_CODE:
                    data = checkVerifyCode((String) objects[0], (String) objects[1]);
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);

            // Results that arrive after the activity has started finishing are ignored.
            if (!isFinishing()) {
                if (ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_BIND_MAIL:
                            // 设置返回绑定状态标志
                            setResult(RESULT_OK);

                            // After a successful bind the tip text changes, and confirming the
                            // dialog goes back through onBackPressed, which still applies the
                            // scene rule for the result code.
                            tip.setText(R.string.str_active_mail_info_after);
                            AlertDialog dialog = new AlertDialog.Builder(BindMailActivity.this)
                                    .setTitle(R.string.str_dialog_tip)
                                    .setMessage(R.string.str_active_mail_info_dialog)
                                    .setPositiveButton(R.string.action_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onBackPressed();
                                        }
                                    }).create();
                            dialog.show();
                            break;
                        case TASK_GET_VERIFY_CODE:
                            ToastUtils.showShort(getApplicationContext(), "验证码发送成功");
                            // 开始计时
                            startVerifyCodeCountdown(true);
                            break;
                        case TASK_CHECK_VERIFY_CODE:
                            // Besides raising the flag, this hides the code field, unlocks the
                            // address field and clears it so a new address can be entered.
                            verifyCodeOK = true;
                            verify.setVisibility(View.GONE);
                            bottomDivider.setVisibility(View.GONE);
                            activeBtn.setText(R.string.str_get_active_mail_info);
                            tip.setText(R.string.str_active_mail_info_before);
                            mail.setEnabled(true);
                            mail.setText(null);
                            break;
                    }
                } else {
                    // Every failed task shows the server's message through the same toast.
                    ToastUtils.showShort(getApplicationContext(), data.getMessage());
                }
            }
        }

        private ResultData bindMail(String mail) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("email", mail);

            return APIHttp.put("https://api.example/iapi/user/bindemail/",
                    values);
        }

        private ResultData requestVerifyCode(String mail) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("receiver", mail);
            // The app id comes from the AppData.getApp() record and is sent with the recipient
            // address.
            values.put("appid", AppData.getApp().id);

            return APIHttp.post("https://api.example/iapi/send/eamilcode/",
                    values);
        }

        private ResultData checkVerifyCode(String code, String mail) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("email", mail);
            values.put("emailcode", code);

            return APIHttp.post("https://api.example/iapi/check/eamilcode/",
                    values);
        }
    }

    private void startVerifyCodeCountdown(boolean justRequested) {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // The pattern has no milliseconds, so the stored request time has one-second resolution.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if(justRequested) //第一次调用获取验证码的按钮倒计时
        {
            getVerifyCode.setEnabled(false);//将按钮变成不能点击的，并显示剩余时间
            // 保存用户获取验证码的时间点
            String now = df.format(new Date());
            // The start time is stored so that reopening the screen within 60 seconds resumes the
            // countdown through startVerifyCodeCountdown(false) instead of re-enabling the button.
            sp.edit().putString(SP_GET_VERIFY_CODE_TIME_OUT, now).commit();
            // The count starts at 60 and is decremented before each sleep. The first message shows
            // 59 about one second after the request, and the last shows 0, which re-enables the
            // button.
            Runnable runnable = new Runnable() {
                int i = 60;
                @Override
                public void run() {
                    // isFinishing is checked on each pass, so the thread stops within about a
                    // second once the activity finishes.
                    while (i > 0 && !isFinishing()) {
                        Message msg = new Message();
                        msg.what = TASK_UPDATE_TIME;
                        msg.obj = ResultManager.createSuccessData(--i);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Messages are posted after the sleep, and the handler applies each one to
                        // the views.
                        handler.sendMessage(msg);
                    }
                }
            };
            new Thread(runnable).start();
        } else {
            // 检测是否获取过验证码
            String requestTime = sp.getString(SP_GET_VERIFY_CODE_TIME_OUT, "0");
            // The default "0" means no code has been requested, so the button keeps its normal
            // state.
            if (requestTime.equals("0")) {
                // 没有获取验证码的记录, 不做任何处理
            } else {
                // 已经获取过验证码, 计算验证码失效剩余时间, 并处理成倒计时
                try {
                    Date requestDate = df.parse(requestTime);
                    Date now = new Date();
                    long diff = now.getTime() - requestDate.getTime();//这样得到的差值是毫秒级别
                    // A zero or negative gap, such as when the device clock moved back, starts no
                    // countdown and leaves the button enabled.
                    if (diff > 0) {
                        diff /= 1000;
                        // Example: a request 25 seconds ago gives diff 25 and a start value of 35,
                        // so the label counts from 34 down to 0. A gap of 60 seconds or more
                        // leaves the button enabled.
                        if (diff < 60) {
                            getVerifyCode.setEnabled(false);//将按钮变成不能点击的，并显示剩余时间
                            final int i = (int) (60 - diff);
                            Runnable runnable = new Runnable() {
                                int initialCount = i;

                                @Override
                                public void run() {
                                    // This is the same loop as the fresh countdown, only starting
                                    // from the remaining seconds instead of 60.
                                    while (initialCount > 0 && !isFinishing()) {
                                        Message msg = new Message();
                                        msg.what = TASK_UPDATE_TIME;
                                        msg.obj = ResultManager.createSuccessData(--initialCount);
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        handler.sendMessage(msg);
                                    }
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }
                } catch (ParseException e) {
                    // If the stored time cannot be parsed, no countdown starts and the button
                    // stays enabled.
                    e.printStackTrace();
                }
            }
        }
    }
}
