package com.melvalor.appbuild.activity.shopmanagement;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.shopmanagement.ShopManager;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;

import java.util.HashMap;

/**
 * 为当前店铺创建一级频道（limb）
 */
public class CreateLimbActivity extends BaseToolBarActivity implements View.OnClickListener {
    private EditText title = null;
    private EditText descr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_limb);

        title = (EditText) findViewById(R.id.title);
        descr = (EditText) findViewById(R.id.descr);
        findViewById(R.id.save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                String limbTitle = title.getText().toString();
                if (CommonUtil.isBlank(limbTitle)) {
                    ToastUtils.showShort(this, "请填写频道名称");
                } else {
                    new CreateLimbTask().execute(limbTitle, descr.getText().toString(), ShopManager.getInstance().getCurrentShop().id);
                }
                break;
        }
    }

    private class CreateLimbTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        public CreateLimbTask() {
            super(CreateLimbActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            HashMap<String, String> values = new HashMap<>();
            values.put("title", (String) params[0]);
            values.put("descr", (String) params[1]);
            values.put("shopstore", (String) params[2]);

            ResultData data = APIHttp.post(APIUrls.URL_CREATE_LIMB, values);
            if (ResultManager.isOk(data)) {
                // 店铺页的频道来自应用的 limb 缓存
                AppData.fetchLimbs();
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData data) {
            super.onPostExecute(data);
            if (!CreateLimbActivity.this.isFinishing()) {
                if (ResultManager.isOk(data)) {
                    ToastUtils.showShort(getAct(), "一级频道创建成功");
                    finish();
                } else {
                    ToastUtils.showShort(getAct(), R.string.status_net_work_error);
                }
            }
        }
    }
}
