/*
 * Builds a bottom popup with WeChat session, WeChat timeline, Weibo and cancel buttons and handles
 * each tap. The setters supply the publication and article the handlers read, so they are set
 * before show. A tap dismisses the popup, passes the button's key to the optional listener,
 * records the action when a publication is set, then sends a WeChat text message or, for Weibo
 * with no listener, saves a screenshot and opens the Weibo share screen.
 */
package com.melvalor.appbuild.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.manager.UserActionRecord;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.third.ThirdConstants;
import com.melvalor.appbuild.third.WeiboShareActivity;
import com.melvalor.appbuild.utils.FileUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 内容页底部弹出的分享面板：微信好友、朋友圈、微博。
 * 微信由面板直接分享；微博在界面设置了监听时交给界面（模板页分享网页截图），否则面板分享当前屏幕截图。
 */
public class SharePanelView extends LinearLayout implements View.OnClickListener {

    public interface OnShareBtnClickListener {
        void onShareBtnClicked(String key);
    }

    /**
     * Stored as each button's tag and passed to the listener, so onClick and listeners compare
     * against these values.
     */
    public static final String KEY_WEIXIN = "weixin";
    public static final String KEY_FRIENDS = "friends";
    public static final String KEY_WEIBO = "weibo";

    private Activity act = null;
    private PopupWindow popupWindow = null;
    private OnShareBtnClickListener onShareBtnClickListener = null;

    private PubEntity pub = null;
    private ArticleEntity article = null;
    private ShareEntity share = null;

    public SharePanelView(Activity act) {
        super(act);
        this.act = act;
        setOrientation(VERTICAL);
        inflate(act, R.layout.view_share_panel, this);

        // The tags let onClick read the key straight from the clicked view instead of mapping ids.
        findViewById(R.id.weixin).setTag(KEY_WEIXIN);
        findViewById(R.id.friends).setTag(KEY_FRIENDS);
        findViewById(R.id.weibo).setTag(KEY_WEIBO);
        findViewById(R.id.weixin).setOnClickListener(this);
        findViewById(R.id.friends).setOnClickListener(this);
        findViewById(R.id.weibo).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // The last argument makes the popup focusable, so it receives touches and the back key.
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 有背景时点面板外面会关闭面板
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setPubEntity(PubEntity pub) {
        this.pub = pub;
    }

    public void setArticle(ArticleEntity article) {
        this.article = article;
    }

    public void setShareEntity(ShareEntity share) {
        this.share = share;
    }

    public void setOnShareBtnClickListener(OnShareBtnClickListener l) {
        this.onShareBtnClickListener = l;
    }

    public void show() {
        // Anchored to the activity's decor view at the bottom edge, spanning its width.
        popupWindow.showAtLocation(act.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before any branch, so cancel and each share button close the panel.
        popupWindow.dismiss();
        if (v.getId() == R.id.cancel) {
            return;
        }

        String key = (String) v.getTag();
        // The listener is called first for all three keys; for WeChat the panel still shares
        // itself, and only Weibo is left entirely to the listener.
        if (onShareBtnClickListener != null) {
            onShareBtnClickListener.onShareBtnClicked(key);
        }

        if (key.equals(KEY_WEIXIN)) {
            recordShare(UserActionRecord.OP_SWEIXIN);
            shareToWeixin(SendMessageToWX.Req.WXSceneSession);
        } else if (key.equals(KEY_FRIENDS)) {
            recordShare(UserActionRecord.OP_SFRIENDS);
            shareToWeixin(SendMessageToWX.Req.WXSceneTimeline);
        } else if (key.equals(KEY_WEIBO)) {
            recordShare(UserActionRecord.OP_SWEIBO);
            if (onShareBtnClickListener == null) {
                shareScreenToWeibo();
            }
        }
    }

    /**
     * 和喜欢一样，只有推文记录用户行为
     */
    private void recordShare(String op) {
        if (pub != null) {
            // The publication id and the article title identify the shared item in the record.
            UserActionRecord.sendRecord(pub.pubId, article.title, op, act.getApplicationContext());
        }
    }

    /**
     * 分享文字：【标题】 摘要，最多100字
     */
    private String getShareContent() {
        // Example: a 20-character title and a 150-character desc give 3 + 20 + 150 = 173
        // characters, cut to the first 100.
        String content = "【" + article.title + "】 " + article.desc;
        if (content.length() > 100) {
            content = content.substring(0, 100);
        }
        return content;
    }

    private void shareToWeixin(int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(getShareContent()));
        msg.title = article.title;
        msg.description = article.desc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;

        // The API object is created and registered on each share, so no client is kept between
        // calls.
        IWXAPI api = WXAPIFactory.createWXAPI(act, ThirdConstants.WECHAT_APP_ID, true);
        api.registerApp(ThirdConstants.WECHAT_APP_ID);
        api.sendReq(req);
    }

    /**
     * 截取当前屏幕，带上文字打开微博分享
     */
    private void shareScreenToWeibo() {
        View screen = act.getWindow().getDecorView();
        try {
            // Draws the whole window into an ARGB bitmap the size of the decor view.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));

            File file = FileUtils.createTmpFile("weibo_" + System.currentTimeMillis() + ".png");
            // Nothing is shared when the temporary file could not be created.
            if (file != null && file.exists()) {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                // The bitmap is recycled once written; the Weibo screen gets the PNG by its path.
                bitmap.recycle();

                Bundle bundle = new Bundle();
                // WeiboShareActivity receives the article, the text from getShareContent and the
                // image path under these keys.
                bundle.putSerializable("article", article);
                bundle.putSerializable("content", getShareContent());
                bundle.putString("img", file.getAbsolutePath());
                Intent intent = new Intent(act, WeiboShareActivity.class);
                intent.putExtras(bundle);
                act.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
