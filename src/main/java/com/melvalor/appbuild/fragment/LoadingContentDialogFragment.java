/*
 * Shows a loading dialog while a worker thread fetches a publication, article or share by id, then
 * hands the parsed entity to OpenContentHelper and closes itself. onCreate maps the content type
 * argument to a task id and starts the thread. The thread parses the response into an entity and
 * posts it to mHandler, which opens the content or toasts the error message and then dismisses the
 * dialog.
 */
package com.melvalor.appbuild.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.utils.ToastUtils;

import org.json.JSONObject;

public class LoadingContentDialogFragment extends DialogFragment {
    /**
     * Task ids double as Message.what values; the handler switches on the same constants.
     */
    private static final int TASK_LOAD_PUB = 100;
    private static final int TASK_LOAD_ARTICLE = 200;
    private static final int TASK_LOAD_SHARE = 300;

    private int type;
    private String id;
    private Object obj;
    private PubEntity pub;
    private ArticleEntity article;
    private ShareEntity share;

    /**
     * contentType is expected to be one of OpenContentHelper's TYPE_ARTICLE, TYPE_PUB or
     * TYPE_SHARE.
     */
    public static LoadingContentDialogFragment newInstance(int contentType, String contentId) {
        LoadingContentDialogFragment fragment = new LoadingContentDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", contentType);
        args.putString("id", contentId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            type = args.getInt("type");
            id = args.getString("id");
        }

        if (obj != null) {
            if (obj instanceof PubEntity) {
                pub = (PubEntity) obj;
                article = pub.article;
            } else if (obj instanceof ArticleEntity) {
                article = (ArticleEntity) obj;
            } else if (obj instanceof ShareEntity) {
                share = (ShareEntity) obj;
                article = share.article;
            }
        } else {
            int task = -1;
            // A type outside the three cases leaves task at -1, so the worker loads nothing and
            // posts a null result.
            switch (type) {
                case OpenContentHelper.TYPE_ARTICLE:
                    task = TASK_LOAD_ARTICLE;
                    break;

                case OpenContentHelper.TYPE_PUB:
                    task = TASK_LOAD_PUB;
                    break;

                case OpenContentHelper.TYPE_SHARE:
                    task = TASK_LOAD_SHARE;
                    break;
            }

            // The load starts in onCreate, before the dialog is shown; the result comes back
            // through mHandler.
            new ContentWorkerThread(task, id).start();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is only the loading indicator; the fragment dismisses it once the result is
        // handled.
        return DialogManager.createLoadingDialog(getActivity());
    }

    //region ==Private Methods
    private boolean isUsable() {
        return getActivity() != null;
    }
    //endregion

    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built the fragment; if the activity is gone it
        // returns before dismiss, leaving the dialog as it is.
        public void handleMessage(Message msg) {
            if (!isUsable()) {
                return;
            }

            ResultData result = (ResultData) msg.obj;
            if (ResultManager.isOk(result)) {
                switch (msg.what) {
                    case TASK_LOAD_PUB:
                        // The publication and its article are kept in the fields before the
                        // publication is opened.
                        pub = (PubEntity) result.getData();
                        article = pub.article;
                        OpenContentHelper.openPub(getActivity(), pub);
                        break;

                    case TASK_LOAD_ARTICLE:
                        OpenContentHelper.openContent(getActivity(), result.getData(), null);
                        break;

                    case TASK_LOAD_SHARE:
                        OpenContentHelper.openContent(getActivity(), result.getData(), null);
                        break;
                }
            } else {
                // Network failures and parse failures both end here, showing the result's message.
                ToastUtils.showShort(getActivity(), result.getMessage());
            }

            // Reached after both success and failure, so the dialog closes once per handled
            // result.
            dismiss();
        }
    };

    private class ContentWorkerThread extends Thread {
        private int task = -1;
        /**
         * Holds the varargs passed in; each task reads params[0] as the content id string.
         */
        private Object[] params = null;

        public ContentWorkerThread(int taskId, Object... values) {
            task = taskId;
            params = values;
        }

        @Override
        public void run() {
            ResultData rd = null;
            switch (task) {
                case TASK_LOAD_PUB:
                    rd = doLoadPub((String) params[0]);
                    break;

                case TASK_LOAD_ARTICLE:
                    rd = doLoadArticle((String) params[0]);
                    break;

                case TASK_LOAD_SHARE:
                    rd = doLoadShare((String) params[0]);
                    break;
            }

            Message msg = new Message();
            msg.what = task;
            msg.obj = rd;
            mHandler.sendMessage(msg);
        }

        /**
         * Each loader issues a GET and, on success, replaces the raw JSON string in the result
         * with the parsed entity; a parse error becomes failure data.
         */
        private ResultData doLoadPub(String id) {
            String url = String.format("https://api.appserver.example/iapi/app/publication/%s/", id);
            ResultData rd = APIHttp.get(url);
            if (ResultManager.isOk(rd)) {
                try {
                    JSONObject json = new JSONObject((String) rd.getData());
                    PubEntity pub = PubEntity.getInstanceFromJson(json);
                    rd.setData(pub);
                } catch (Exception e) {
                    e.printStackTrace();
                    rd = ResultManager.createFailData("数据错误");
                }
            }

            return rd;
        }

        private ResultData doLoadArticle(String id) {
            // Same pattern as doLoadPub, with the article endpoint and ArticleEntity parsing.
            String url = String.format("https://api.appserver.example/iapi/article/%s/", id);
            ResultData rd = APIHttp.get(url);
            if (ResultManager.isOk(rd)) {
                try {
                    JSONObject json = new JSONObject((String) rd.getData());
                    ArticleEntity entity = ArticleEntity.getInstanceFromJson(json);
                    rd.setData(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    rd = ResultManager.createFailData("数据错误");
                }
            }

            return rd;
        }

        private ResultData doLoadShare(String id) {
            // Same pattern again, with the share endpoint and ShareEntity parsing.
            String url = String.format("https://api.appserver.example/iapi/article/share/%s/", id);
            ResultData rd = APIHttp.get(url);
            if (ResultManager.isOk(rd)) {
                try {
                    JSONObject json = new JSONObject((String) rd.getData());
                    ShareEntity entity = ShareEntity.getInstanceFromJson(json);
                    rd.setData(entity);
                } catch (Exception e) {
                    e.printStackTrace();
                    rd = ResultManager.createFailData("数据错误");
                }
            }

            return rd;
        }
    }
}
