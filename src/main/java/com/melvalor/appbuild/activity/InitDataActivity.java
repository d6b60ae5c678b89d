/*
 * Shows a wave progress view while the app's startup data loads, then moves on to
 * NewUserHelpActivity. onCreate starts InitDataTask, whose background run logs in and fetches the
 * app, shops, limbs, webapps, carousel, per-webapp data and templates, in that order. It stops at
 * the first step that fails. Each step publishes a fraction to the wave view, which reports a
 * value back through its listener to the progress text. The back key and swipe-back are both
 * disabled, so the screen stays until the task finishes.
 */
package com.melvalor.appbuild.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.TemplateFileManager;
import com.melvalor.appbuild.utils.LogUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.MyWaveView;

public class InitDataActivity extends BaseActivity {

    private MyWaveView myWaveView = null;
    private TextView progress = null;

    private final static int TASK_INIT_DATA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeBackEnable(false);
        setContentView(R.layout.activity_init_data);

        myWaveView = (MyWaveView) findViewById(R.id.wave);
        // The wave view reports p back through this listener, and p is written to the progress
        // text followed by a percent sign.
        myWaveView.setOnProgressChangeListener(new MyWaveView.OnProgressChange() {
            @Override
            public void onProgressChange(int p) {
                InitDataActivity.this.progress.setText(p + "%");
            }
        });

        progress = (TextView) findViewById(R.id.progress);

        new InitDataTask(TASK_INIT_DATA).execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so loading can't be left halfway; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    // 加载应用数据
    private class InitDataTask extends AsyncTask<Object, Float, ResultData> {

        /**
         * Only TASK_INIT_DATA is handled; any other id makes doInBackground return null.
         */
        private int taskId = -1;
        public InitDataTask(int taskId) {
            this.taskId = taskId;
        }

        protected ResultData doInBackground(Object... params) {

            ResultData resultData = null;

            switch (taskId) {
                case TASK_INIT_DATA:
                    //0.12
                    publishProgress(0.12f);
                    // Each step runs only when the one before it returned ok, and its progress
                    // mark is published first, rising by 0.12 from 0.12 to 0.84. For example, if
                    // fetchShops fails, the wave stops at 0.36 and the shops result is returned.
                    resultData = Account.autoLogin();

                    if(ResultManager.isOk(resultData)) {
                        //0.24
                        publishProgress(0.24f);
                        resultData = AppData.fetchApp();

                        if(ResultManager.isOk(resultData)) {
                            //0.36
                            publishProgress(0.36f);
                            resultData = AppData.fetchShops();

                            if(ResultManager.isOk(resultData)) {
                                //0.48
                                publishProgress(0.48f);
                                resultData = AppData.fetchLimbs();

                                if(ResultManager.isOk(resultData)) {
                                    //0.60
                                    publishProgress(0.60f);
                                    resultData = AppData.fetchWebapp();

                                    if(ResultManager.isOk(resultData)) {
                                        //0.72
                                        publishProgress(0.72f);
                                        resultData = AppData.fetchCarousel();

                                        if(ResultManager.isOk(resultData)) {
                                            //0.84
                                            publishProgress(0.84f);
                                            resultData = AppData.fetchDataByWebApp();

                                            if (ResultManager.isOk(resultData)){
                                                // The template refresh result becomes the task
                                                // result, but 1.00 is published whatever that
                                                // refresh returned.
                                                resultData = TemplateFileManager.refreshTemplate();

                                                //1.00
                                                publishProgress(1.00f);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // This is the first failing step's result, or the template refresh result when every
            // fetch before it succeeded.
            return resultData;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            // Only the first value is used; every publishProgress call here sends exactly one.
            InitDataActivity.this.myWaveView.updateProgress(values[0]);
        }

        protected void onPostExecute(ResultData data) {
            if(isFinishing() == false) {
                if(ResultManager.isOk(data)) {
                    // The loaded flag is set before moving on.
                    AppData.setHaveInitData(true);

                    //加载完数据后跳转到新手帮助页
                    Handler handler = new Handler();
                    // This Handler is created in onPostExecute on the main thread and uses its
                    // looper. After the 1500 ms pause, the help screen opens there with "from" set
                    // to "splash", and this screen finishes.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putString("from","splash");
                            openActivity(NewUserHelpActivity.class,bundle);
                            finish();
                        }
                    },1500);

                } else {
                    // 加载失败时提示并关闭，下次启动重新加载
                    ToastUtils.showShort(getApplicationContext(), data.getMessage());
                    finish();
                }
            }else {
                // Results arriving after the activity has started finishing are only logged.
                LogUtil.i("InitDataActivity","activity has finished");
            }
        }
    }
}
