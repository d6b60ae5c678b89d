/*
 * Runs the login screen, which signs a user in either with a typed username and password or
 * through Weibo, WeChat or QQ authorization, then checks whether the account may use the client.
 * Every network step runs in UserLoginTask, whose integer task id picks the work in doInBackground
 * and the follow-up in onPostExecute. Third-party logins first check the bind status; if that
 * fails, the registration screen opens, and an OK result from it starts the matching bind task.
 * Each successful path ends in a permission refresh, which either shows a denial dialog or calls
 * afterLoginSuccess. The receiver registered in onCreate and the exit flag carry state between
 * these asynchronous steps.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.MessageCenterManager;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.service.MainService;
import com.melvalor.appbuild.service.MsgChatService;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.third.TencentHelper;
import com.melvalor.appbuild.third.WeChatManager;
import com.melvalor.appbuild.third.WeiboAuthActivity;
import com.melvalor.appbuild.third.WeiboManager;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes for startActivityForResult. The Weibo authorization screen is started with
     * TASK_LOGIN (100) instead, so onActivityResult must keep handling 100 as the Weibo path.
     */
    private final static int REQUEST_REG = 600;
    private final static int REQUEST_THIRD_WEIBO = 700;
    private final static int REQUEST_THIRD_WECHAT = 800;
    private final static int REQUEST_THIRD_QQ = 900;
    /**
     * Task ids for UserLoginTask. They share one int space with the request codes but none of
     * their values repeat: 100 to 500 and 1000 to 1200, against 600 to 900.
     */
    private final static int TASK_LOGIN = 100;
    private EditText username = null;
    private EditText password = null;
    private Button loginBtn = null;
    private TextView forgotPassword;
    private TextView signUp;
    /**
     * Holds the "from" extra. "logout".equals is used in every comparison, so a null from a
     * missing extra is harmless.
     */
    private String intentFrom = "";
    private UserLoginReceiver userLoginReceiver = null;
    private final static int TASK_BIND_THIRD_WEIBO = 200;
    private final static int TASK_BIND_THIRD_WECHAT = 300;
    private final static int TASK_BIND_THIRD_QQ = 400;
    private final static int TASK_REFRESH_PERMISSION = 500;
    /**
     * Set only by the "switch account" button of the permission-denied dialog. It makes the next
     * back press shut down the services and broadcast the finish action instead of navigating
     * back.
     */
    private boolean exit = false;
    private final static int TASK_CHECK_THIRD_WEIBO = 1000;
    private final static int TASK_CHECK_THIRD_WECHAT = 1100;
    private final static int TASK_CHECK_THIRD_QQ = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            intentFrom = bundle.getString("from");
        }
        // When the screen is reached from logout, swipe-back is turned off, because leaving must
        // go through onBackPressed, which opens MainActivity.
        if ("logout".equals(intentFrom)) {
            setSwipeBackEnable(false);
        }
        setContentView(R.layout.activity_login);
        initView();

        // The receiver is registered on the application context's LocalBroadcastManager, so
        // onDestroy must unregister it through that same instance.
        userLoginReceiver = new UserLoginReceiver();
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(userLoginReceiver, new IntentFilter("third_wechat_get_token_success"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result moves a flow forward. Any other result for a third-party request code
        // clears that provider's pending state through its reset call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 100 here is the return from WeiboAuthActivity, so a completed Weibo
                // authorization goes on to the Weibo bind-status check.
                case TASK_LOGIN:
                    new UserLoginTask(TASK_CHECK_THIRD_WEIBO).execute();
                    break;
                // RegActivity returned OK after a failed bind check, so the now-registered account
                // is bound to the Weibo identity.
                case REQUEST_THIRD_WEIBO:
                    new UserLoginTask(TASK_BIND_THIRD_WEIBO).execute();
                    break;
                case REQUEST_THIRD_WECHAT:
                    new UserLoginTask(TASK_BIND_THIRD_WECHAT).execute();
                    break;
                case REQUEST_THIRD_QQ:
                    new UserLoginTask(TASK_BIND_THIRD_QQ).execute();
                    break;
                // A plain registration skips binding and goes straight to the permission check.
                case REQUEST_REG:
                    checkLoginPermission();
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case REQUEST_THIRD_WEIBO:
                    WeiboManager.reset();
                    break;
                case REQUEST_THIRD_WECHAT:
                    WeChatManager.reset();
                    break;
                case REQUEST_THIRD_QQ:
                    TencentHelper.reset();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The exit flag wins over the logout case. Because afterLoginSuccess also calls this
        // method, a set flag affects a later successful login too.
        if (exit) {
            stopService(new Intent(UserLoginActivity.this, MainService.class));
            stopService(new Intent(UserLoginActivity.this, MsgChatService.class));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("base_intent_action_finish"));
        } else if ("logout".equals(intentFrom)) {
            this.openActivity(MainActivity.class);
            finish();
        } else {
            super.onBackPressed();
        }


    }

    @Override
    protected void onDestroy() {
        if (userLoginReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userLoginReceiver);
        }
        super.onDestroy();

    }

    /**
     * Every successful path converges here. The refresh result decides between the denial dialog
     * and afterLoginSuccess in onPostRefreshPermission.
     */
    private void checkLoginPermission() {
        new UserLoginTask(TASK_REFRESH_PERMISSION).execute();
    }

    /**
     * MsgChatService is started before navigation. From logout the user lands on MainActivity;
     * otherwise the back-press logic closes this screen.
     */
    private void afterLoginSuccess() {
        startService(new Intent(UserLoginActivity.this, MsgChatService.class));
        if ("logout".equals(intentFrom)) {
            this.openActivity(MainActivity.class);
            finish();
        } else {
            onBackPressed();
        }
    }

    private void initView() {
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        loginBtn = (Button) findViewById(R.id.login_btn);
        forgotPassword = (TextView) findViewById(R.id.forgot_password);
        signUp = (TextView) findViewById(R.id.sign_up);
        View thirdContainer = findViewById(R.id.third_container);
        View thirdWeibo = findViewById(R.id.third_sina);
        View thirdWechat = findViewById(R.id.third_wechat);
        View thirdQQ = findViewById(R.id.third_qq);

        // The hint lists the three identifier kinds the login field accepts, joined with slashes.
        username.setHint(getString(R.string.str_username) + "/" + getString(R.string.str_mail) + "/" + getString(R.string.str_phone));
        loginBtn.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        signUp.setOnClickListener(this);

        // Third-party login entries are shown only for configured apps
        boolean hasWeibo = !CommonUtil.isBlank("YOUR_WEIBO_APP_KEY");
        boolean hasTencent = !CommonUtil.isBlank("YOUR_QQ_APP_ID");
        boolean hasWechat = !CommonUtil.isBlank("YOUR_WECHAT_APP_ID") && !CommonUtil.isBlank("YOUR_WECHAT_APP_SECRET");

        // The container is shown if any provider flag is set, and each provider button is then
        // shown on its own flag.
        if (hasWeibo || hasTencent || hasWechat) {
            thirdContainer.setVisibility(View.VISIBLE);
        }

        if (hasTencent) {
            thirdQQ.setVisibility(View.VISIBLE);
        }

        if (hasWechat) {
            thirdWechat.setVisibility(View.VISIBLE);
        }

        if (hasWeibo) {
            thirdWeibo.setVisibility(View.VISIBLE);
        }

        // Listeners are attached even to buttons left hidden; onClick handles all three ids.
        thirdWeibo.setOnClickListener(this);
        thirdWechat.setOnClickListener(this);
        thirdQQ.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.forgot_password:
                openActivity(ForgotPasswordActivity.class);
                break;
            case R.id.sign_up:
                // The REQUEST_REG result leads to checkLoginPermission in onActivityResult.
                startActivityForResult(new Intent(this, RegActivity.class), REQUEST_REG);
                break;
            case R.id.third_sina:
                startActivityForResult(new Intent(this, WeiboAuthActivity.class), TASK_LOGIN);
                break;
            case R.id.third_wechat:
                // WeChat authorization reports back by the local broadcast that UserLoginReceiver
                // listens for, not through onActivityResult.
                WeChatManager.startAuth(getApplicationContext());
                break;
            case R.id.third_qq:
                // QQ needs two callbacks in a row: authorization, then a user-info refresh. Only
                // after both does the bind check run. Errors and cancellations in either step end
                // the flow silently.
                TencentHelper.auth(this, new IUiListener() {
                    @Override
                    public void onError(UiError arg0) {

                    }

                    @Override
                    public void onComplete(Object arg0) {
                        TencentHelper.refreshUserInfo(UserLoginActivity.this, new IUiListener() {
                            @Override
                            public void onError(UiError arg0) {

                            }

                            @Override
                            public void onComplete(Object arg0) {
                                new UserLoginTask(TASK_CHECK_THIRD_QQ).execute();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
        }

    }

    /**
     * Both fields are trimmed first, so input made only of spaces counts as blank and shows the
     * empty-info toast instead of starting a task.
     */
    private void login() {
        String user = username.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        if (!CommonUtil.isBlank(user)
                && !CommonUtil.isBlank(pwd)) {
            new UserLoginTask(TASK_LOGIN).execute(user, pwd);
        } else {
            ToastUtils.showShort(this, R.string.str_user_info_cant_be_empty);
        }
    }

    /**
     * Turns the WeChat token broadcast into the WeChat bind-status check, the WeChat counterpart
     * of the Weibo and QQ callbacks.
     */
    private class UserLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("third_wechat_get_token_success")) {
                    new UserLoginTask(TASK_CHECK_THIRD_WECHAT).execute();
                }
            }

        }
    }

    /**
     * Runs one step chosen by task on a background thread, through MyLoadingAsyncTask, which is
     * given this activity. It then dispatches the result on the main thread. A new instance is
     * created for every step.
     */
    private class UserLoginTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private int task = -1;

        public UserLoginTask(int task) {
            super(UserLoginActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData rd = null;

            switch (task) {
                case TASK_LOGIN:
                    // doLogin reads params[0] and params[1], so this task must be run with two
                    // strings, as login does.
                    rd = doLogin(params);
                    // 若有权限，刷新权限
                    if (ResultManager.isOk(rd) && PermissionManager.enablePermission()) {
                        rd = PermissionManager.refresh();
                    }

                    break;
                // When permissions are disabled, a success result is made up, so onPostExecute
                // still moves on to onPostRefreshPermission.
                case TASK_REFRESH_PERMISSION:
                    if (PermissionManager.enablePermission()) {
                        rd = PermissionManager.refresh();
                    } else {
                        rd = ResultManager.createSuccessData(null);
                    }
                    break;
                // The bind calls pass true and the check calls take no argument. Each returns the
                // ResultData that onPostExecute then tests.
                case TASK_BIND_THIRD_WEIBO:
                    rd = WeiboManager.bindToMsg(true);
                    break;
                case TASK_BIND_THIRD_WECHAT:
                    rd = WeChatManager.bindWechat(true);
                    break;
                case TASK_CHECK_THIRD_WEIBO:
                    rd = WeiboManager.checkBindStatus();
                    break;
                case TASK_CHECK_THIRD_WECHAT:
                    rd = WeChatManager.checkBindStatus();
                    break;
                case TASK_BIND_THIRD_QQ:
                    rd = TencentHelper.bindTencent(true);
                    break;
                case TASK_CHECK_THIRD_QQ:
                    rd = TencentHelper.checkBindStatus();
                    break;
            }
            return rd;
        }

        @Override
        protected void onPostExecute(ResultData rd) {
            super.onPostExecute(rd);
            // A cancelled task drops its result, so no toast, screen or later step follows.
            if (!isCancelled()) {

                if (ResultManager.isOk(rd)) {
                    switch (task) {
                        case TASK_LOGIN:
                            // Other components hear of the login before the permission check.
                            // Login success is therefore broadcast even if access is then refused.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("user_login_success"));
                            checkLoginPermission();
                            break;
                        case TASK_REFRESH_PERMISSION:
                            onPostRefreshPermission();
                            break;
                        case TASK_BIND_THIRD_WEIBO:
                            checkLoginPermission();
                            break;
                        case TASK_BIND_THIRD_WECHAT:
                            checkLoginPermission();
                            break;
                        case TASK_BIND_THIRD_QQ:
                            checkLoginPermission();
                            break;
                        case TASK_CHECK_THIRD_WECHAT:
                            checkLoginPermission();
                            break;
                        case TASK_CHECK_THIRD_QQ:
                            checkLoginPermission();
                            break;
                        case TASK_CHECK_THIRD_WEIBO:
                            checkLoginPermission();
                            break;
                    }
                } else if (rd != null) {
                    switch (task) {
                        case TASK_LOGIN:
                            // An HTTP 400 shows the wrong-credentials message. Any other failure
                            // code, for example 500, shows the network-error message.
                            if (rd.getHttpCode() == 400) {
                                ToastUtils.showShort(getApplicationContext(), R.string.str_user_cant_login_wrong_info);
                            } else {
                                ToastUtils.showShort(getApplicationContext(), R.string.status_net_work_error);
                            }
                            break;
                        // A failed bind-status check opens registration under the provider's
                        // request code. An OK return then starts the matching bind task in
                        // onActivityResult.
                        case TASK_CHECK_THIRD_WEIBO:
                            startActivityForResult(new Intent(getAct(), RegActivity.class), REQUEST_THIRD_WEIBO);
                            break;
                        case TASK_CHECK_THIRD_WECHAT:
                            startActivityForResult(new Intent(getAct(), RegActivity.class), REQUEST_THIRD_WECHAT);
                            break;
                        case TASK_CHECK_THIRD_QQ:
                            startActivityForResult(new Intent(getAct(), RegActivity.class), REQUEST_THIRD_QQ);
                            break;
                    }


                }
            }
        }

        private ResultData doLogin(Object... params) {
            String username = (String) params[0];
            String password = (String) params[1];
            return Account.login(username, password);
        }

        /**
         * The access limit is consulted only when permissions are enabled. In every other case the
         * login completes through afterLoginSuccess.
         */
        private void onPostRefreshPermission() {
            if (PermissionManager.enablePermission()) {
                if (PermissionManager.limitLogin()) {
                    DialogManager.showDialog(UserLoginActivity.this,
                            "对不起，您无权限登录客户端",
                            "马上申请权限",
                            new DialogInterface.OnClickListener() {
                                // The request button posts the access request on a new thread,
                                // because MessageCenterManager.postMessage runs outside the main
                                // thread here. It then stops both services and broadcasts the
                                // finish action.
                                public void onClick(final DialogInterface dialog, final int whichButton) {
                                    ToastUtils.showShort(
                                            getApplicationContext(),
                                            "已向管理员发送申请");
                                    try {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageCenterManager.postMessage("权限申请", "该用户向您申请登录权限，请及时受理。");
                                            }
                                        }).start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    stopService(new Intent(UserLoginActivity.this, MainService.class));
                                    stopService(new Intent(UserLoginActivity.this, MsgChatService.class));
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("base_intent_action_finish"));
                                }
                            },
                            "切换账号",
                            new DialogInterface.OnClickListener() {
                                // This button leaves the user on the login screen to enter another
                                // account. It disables swipe-back and sets exit, so backing out
                                // closes the app instead.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    setSwipeBackEnable(false);
                                    exit = true;
                                }

                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Dismissing the dialog shuts down the same way the request
                                    // button does, but sends no access request.
                                    stopService(new Intent(UserLoginActivity.this, MainService.class));
                                    stopService(new Intent(UserLoginActivity.this, MsgChatService.class));
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("base_intent_action_finish"));
                                }
                            }
                    );
                } else {
                    afterLoginSuccess();
                }
            } else {
                afterLoginSuccess();
            }
        }
    }
}
