/*
 * Base for content detail screens. onCreate reads the launching extras, sets article from
 * whichever of a pub, article or share was passed, and builds a share panel for subclasses.
 * doCollect and doLike then run ArticleTask on that article, so both need onCreate to have found
 * one.
 */
package com.melvalor.appbuild.activity.content;

import android.os.Bundle;

import com.melvalor.appbuild.activity.BaseToolBarActivity;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.manager.UserActionRecord;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.task.ArticleTask;
import com.melvalor.appbuild.view.SharePanelView;

import java.io.Serializable;

public class BaseContentActivity extends BaseToolBarActivity {

    protected SharePanelView sharePanelView = null;
    protected ArticleEntity article = null;
    protected ShareEntity share = null;
    protected PubEntity pub = null;
    protected int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Serializable obj = bundle.getSerializable("obj");
            // The "type" int decides how "obj" is cast; a value matching none of the three leaves
            // article null.
            this.type = bundle.getInt("type");
            if (type == OpenContentHelper.TYPE_PUB) {
                //推文详情
                this.pub = (PubEntity) obj;
                // Pubs and shares carry their article, so article is set on every matched path.
                this.article = pub.article;
            } else if (type == OpenContentHelper.TYPE_ARTICLE) {
                //文章详情
                this.article = (ArticleEntity) obj;
            } else if (type == OpenContentHelper.TYPE_SHARE) {
                //分享文章详情
                this.share = (ShareEntity) obj;
                this.article = share.article;
            }

            if(article !=null && article.ctype.systitle.equals("fuwu")) {
                // This rewrites the shared article object in place, so everything that reads
                // ctype.systitle later sees "dianshang".
                article.ctype.systitle = "dianshang";
            }

            sharePanelView = new SharePanelView(this);
            // The panel receives all three; any not passed in stay null.
            sharePanelView.setPubEntity(pub);
            sharePanelView.setArticle(article);
            sharePanelView.setShareEntity(share);
        } else {
            //终止activity
            finish();
        }
    }

    /**
     * 收藏
     */
    protected void doCollect() {
        new ArticleTask(this, ArticleTask.TASK_COLLECT).execute(article.id, article.title);
    }

    /**
     * 喜欢
     */
    protected void doLike() {
        if (Account.isTempUser()) {
            // Temporary users get a dialog, and no like is sent.
            DialogManager.showTempUserDialog(this);
        } else {
            if (type == OpenContentHelper.TYPE_PUB) {
                // For pubs, the like is also recorded against the pub id before the task runs.
                UserActionRecord.sendRecord(pub.pubId, article.title, "like", getApplicationContext());
            }
            new ArticleTask(this, ArticleTask.TASK_LIKE).execute(article.id);
        }
    }
}
