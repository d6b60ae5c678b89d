/*
 * Confirms a bank payment for an order with a verification code that the user types in. The order
 * number and fast-pay token come from the launching intent's extras; if either is blank, the
 * activity finishes without showing a layout. Tapping pay posts all three values from a PayTask.
 * An order status of "1" in the reply sets RESULT_OK and closes the screen.
 */
package com.melvalor.appbuild.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.core.WAPIHttp;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import org.json.JSONObject;

public class BankPayActivity extends BaseToolBarActivity implements View.OnClickListener {
    private EditText verifyCode = null;
    private Button payBtn = null;

    /**
     * Both stay empty when there are no extras, and a blank value in either finishes the activity.
     */
    private String orderNo = "";
    private String fastToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            orderNo = bundle.getString("order_no");
            fastToken = bundle.getString("fast_token");
        }

        // Finishing here skips setContentView, so verifyCode and payBtn stay null; only the else
        // branch wires the button.
        if(CommonUtil.isBlank(orderNo) || CommonUtil.isBlank(fastToken)) {
            finish();
        } else {
            setContentView(R.layout.activity_bank_pay);

            verifyCode = (EditText)findViewById(R.id.verify_code);
            payBtn = (Button)findViewById(R.id.pay_btn);
            payBtn.setBackgroundColor(AppData.getAppGlobalColor());
            payBtn.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_btn:
                doPay();
                break;
            default:
                break;
        }
    }

    private void doPay() {
        String code = verifyCode.getText().toString();

        // A blank code is refused with a toast, and no request is sent.
        if(CommonUtil.isBlank(code)) {
            ToastUtils.showShort(this, R.string.str_verification_info_cant_be_empty);
        } else {
            new PayTask(PayTask.TASK_PAY).execute(orderNo, fastToken, code);
        }
    }

    /**
     * The loading UI comes from MyLoadingAsyncTask, whose onPostExecute runs first here.
     */
    private class PayTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        public static final int TASK_PAY = 100;

        private int task = -1;

        public PayTask(int task) {
            super(BankPayActivity.this);

            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;

            switch (task) {
                case TASK_PAY:
                    data = pay((String)params[0], (String)params[1], (String)params[2]);
                    break;
                default:
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);

            if(!isFinishing()) {
                if(ResultManager.isOk(data)) {
                    switch (task) {
                        case TASK_PAY:
                            try {
                                JSONObject json = new JSONObject((String)data.getData());
                                String status = json.optString("orderStatus");

                                // Only orderStatus "1" counts as paid; any other value shows a
                                // toast and keeps the screen open. A reply that is not JSON is
                                // only logged.
                                if(status.equals("1")) {
                                    // RESULT_OK tells the calling activity the payment went
                                    // through; onBackPressed then closes this screen.
                                    setResult(Activity.RESULT_OK);
                                    onBackPressed();
                                } else {
                                    ToastUtils.showShort(BankPayActivity.this, "支付失败");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Any failed request shows the network error toast, and the user can retry
                    // with the same code.
                    ToastUtils.showShort(BankPayActivity.this, R.string.status_net_work_error);
                }
            }
        }

        /**
         * Posts the order number, the fast-pay token and the typed code, sent as phoneToken, as
         * form parameters.
         */
        private ResultData pay(String orderNo, String fastToken, String phoneToken) {
            RequestParams params = new RequestParams();
            params.put("orderNo", orderNo);
            params.put("fastPayToken", fastToken);
            params.put("phoneToken", phoneToken);

            return WAPIHttp.post(APIUrls.URL_HJB_PAY_JN, params);
        }
    }
}
