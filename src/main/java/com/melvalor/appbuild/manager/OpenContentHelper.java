/*
 * Routes taps on app content to the screen that shows it, by building an Intent and starting an
 * activity from the caller. The openContent overloads read the ctype from an article, pub or
 * share, let a non-blank mixed_entry replace it, and pick a video, gallery, web view, web-app or
 * template screen. The form, coupon and lottery ctypes go through openWebApp with the article
 * content as JSON. openWebApp looks the web app up in AppData, runs canOpenWebApp's login checks,
 * and picks a screen by systitle. The other open methods each put one id, url or label into extras
 * for a fixed activity.
 */
package com.melvalor.appbuild.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CommonGalleryActivity;
import com.melvalor.appbuild.activity.CommonVideoActivity;
import com.melvalor.appbuild.activity.CustomPageActivity;
import com.melvalor.appbuild.activity.IMActivity;
import com.melvalor.appbuild.activity.LimbContainerActivity;
import com.melvalor.appbuild.activity.ShopListActivity;
import com.melvalor.appbuild.activity.SignActivity;
import com.melvalor.appbuild.activity.WebAppActivity;
import com.melvalor.appbuild.activity.WebRecommendActivity;
import com.melvalor.appbuild.activity.WebViewActivity;
import com.melvalor.appbuild.activity.content.GalleryActivity;
import com.melvalor.appbuild.activity.content.TemplateViewActivity;
import com.melvalor.appbuild.activity.content.VideoDetailActivity;
import com.melvalor.appbuild.activity.shopmanagement.ShopManagementListActivity;
import com.melvalor.appbuild.model.ArticleEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.ShareEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class OpenContentHelper {
	
	/*ctype，内容分类
	lianjie：链接
	shipin：视频
	zhuanti：专题
	hunpai：混排
	tuji：图集
	biaodan：表单
	youhuiquan：优惠券
	choujiang：抽奖
	dianshang：电商
	fuwu：服务*/
	public static final int TYPE_ARTICLE = 1;
	/**
	 * TYPE_ARTICLE, TYPE_PUB and TYPE_SHARE go into the "type" extra so the target screen knows
	 * which entity class sits under "obj"; openContent leaves it at -1 when obj is none of the
	 * three.
	 */
	public static final int TYPE_PUB = 2;
	public static final int TYPE_SHARE = 3;	
	/**
	 * CTYPE values are matched against an article's ctype.systitle or a mixed_entry; openContent
	 * compares the web-app ones as string literals, so changing those constants alone does not
	 * change routing.
	 */
	public static final String CTYPE_LINK = "lianjie";
	public static final String CTYPE_VIDEO = "shipin";
	public static final String CTYPE_ZHUANTI = "zhuanti";
	public static final String CTYPE_NORMAL_CONTENT = "hunpai";
	public static final String CTYPE_IMG_SET = "tuji";
	public static final String CTYPE_WEBAPP_BIAODAN = "biaodan";
	public static final String CTYPE_WEBAPP_YOUHUIQUAN = "youhuiquan";
	public static final String CTYPE_WEBAPP_CHOUJIANG = "choujiang";
	public static final String CTYPE_DIANSHANG = "dianshang";
	public static final String CTYPE_FUWU = "fuwu";

	/**
	 * Casts act to FragmentActivity, so any other Activity throws ClassCastException; loading the
	 * content by type and id is left to DialogManager.
	 */
	public static void open(Activity act, int contentType, String contentId) {
		DialogManager.showLoadContentDialog((FragmentActivity ) act, contentType, contentId);
	}
	
	/**
	 * @param obj Article或Pub或Share
	 */
	public static void openContent(Activity act, Object obj, Bundle b) {
		// Passes a null mixed_entry, so the content's own ctype decides the screen.
		openContent(act, obj, null, b);
	}

	public static void openPub(Activity act, PubEntity pub) {
		openPub(act, pub, null);
	}
	
	public static void openPub(Activity act, PubEntity pub,
			String mixed_entry) {
		openPub(act, pub, mixed_entry, null);
	}

	public static void openPub(Activity act, PubEntity pub,
			String mixed_entry, Bundle b) {
		openContent(act, pub, mixed_entry, b);
	}

	/**
	 * @param obj Article或Pub或Share
	 * @param mixed_entry 非空时覆盖内容自身的ctype
	 */
	public static void openContent(Activity act, Object obj, String mixed_entry,
			Bundle b) {
		// Copies the caller's bundle so that the "obj" and "type" extras added below do not change
		// it.
		if(b != null)
			b = new Bundle(b);
		else
			b = new Bundle();
		String ctype = "";
		int type = -1;
		ArticleEntity ae = null;
		// For a pub or share, ctype and the web-app content come from the nested article, while
		// "obj" carries the wrapper itself. If obj matches none of the three, ctype stays empty
		// and type stays -1, which falls through to TemplateViewActivity.
		if(obj instanceof ArticleEntity) {
			ArticleEntity art = (ArticleEntity)obj;
			ae = art;
			ctype = art.ctype.systitle;
			type = TYPE_ARTICLE;
			b.putSerializable("obj", art);
		} else if(obj instanceof PubEntity) {
			PubEntity pub = (PubEntity)obj;
			ae = pub.article;
			ctype = pub.article.ctype.systitle;
			type = TYPE_PUB;
			b.putSerializable("obj", pub);
		} else if(obj instanceof ShareEntity) {
			ShareEntity share = (ShareEntity)obj;
			ae = share.article;
			ctype = share.article.ctype.systitle;
			type = TYPE_SHARE;
			b.putSerializable("obj", share);
		}
		// Example: a video article opened with mixed_entry "tuji" goes to GalleryActivity instead
		// of VideoDetailActivity.
		if(!CommonUtil.isBlank(mixed_entry))
			ctype = mixed_entry;
		Class c = null;
		boolean isWebApp = false;
		String webapp_systitle = "";
		if(ctype.equals(CTYPE_VIDEO)) {
			c = VideoDetailActivity.class;
		} else if(ctype.equals(CTYPE_IMG_SET)) {
			c = GalleryActivity.class;
		} else if(ctype.equals(CTYPE_LINK)) {
			c = WebViewActivity.class;
		} else if(ctype.equals("biaodan") || ctype.equals("youhuiquan") || ctype.equals("choujiang")){
			isWebApp = true;
			c = WebAppActivity.class;
			if(ctype.equals("biaodan"))webapp_systitle = "form";
			else if(ctype.equals("youhuiquan"))webapp_systitle = "coupon";
			else if(ctype.equals("choujiang"))webapp_systitle = "lottery";
		} else c = TemplateViewActivity.class;
		
		// The web-app route does not use b and only forwards the article content as openWebApp's
		// json; nothing opens when AppData has no such web app or no article was found.
		if(isWebApp){
			WebAppEntity we = AppData.getWebAppBySystitle(webapp_systitle);
			if(we != null && ae != null)
				openWebApp(act, we.id, ae.content);
		} else {
			// Only this branch sends the bundle, so the target reads "obj" and "type" from its
			// extras.
			b.putInt("type", type);
			Intent intent = new Intent(act, c);
			intent.putExtras(b);
			act.startActivity(intent);
		}
	}

	/**
	 * openLimb and openLeaf both start LimbContainerActivity and differ only in which of limb_id
	 * and leaf_id is filled; the other is sent as an empty string rather than left out.
	 */
	public static void openLimb(Activity act, String limbId) {
		Bundle b = new Bundle();
		b.putString("limb_id", limbId);
		b.putString("leaf_id", "");
		Intent intent = new Intent(act, LimbContainerActivity.class);
		intent.putExtras(b);
		act.startActivity(intent);
	}
	
	public static void openLeaf(Activity act, String leafId) {
		Bundle b = new Bundle();
		b.putString("limb_id", "");
		b.putString("leaf_id", leafId);
		Intent intent = new Intent(act, LimbContainerActivity.class);
		intent.putExtras(b);
		act.startActivity(intent);
	}
	
	public static void openWebApp(Activity act, String id) {
		openWebApp(act, id, null);
	}

	/**
	 * Returns without opening anything when the id is unknown to AppData or canOpenWebApp refuses.
	 * Only the generic WebAppActivity branch gets "id" and "data", with a blank json sent as "{}".
	 */
	public static void openWebApp(Activity act, String id, String json) {
		Class c = null;
		WebAppEntity wae = AppData.getWebAppById(id);
		if(wae == null)return;
		if(canOpenWebApp(act, wae)) {
			Intent intent = new Intent();
			// Three chat systitles share IMActivity and differ only in the which_fragment extra;
			// chatroom sends none.
			if(wae.systitle.equals("customerservice")) {
				c = IMActivity.class;
				Bundle b = new Bundle();
				b.putString("which_fragment", "custom_service");
				intent.putExtras(b);
			} else if(wae.systitle.equals("chatroom")) {
				c = IMActivity.class;
			} else if(wae.systitle.equals("groupchat")) {
				c = IMActivity.class;
				Bundle b = new Bundle();
				b.putString("which_fragment", "group");
				intent.putExtras(b);
			} else if(wae.systitle.equals("signin")) {
				c = SignActivity.class;
			} else if(wae.systitle.equals("shopstore")) {
				c = ShopListActivity.class;
			} else if(wae.systitle.equals("myshopstore")) {
				c = ShopManagementListActivity.class;
			} else {
				c = WebAppActivity.class;
				if(CommonUtil.isBlank(json))
					json = "{}";
				intent.putExtra("id", id);
				intent.putExtra("data", json);
			}

			if(c != null) {
				intent.setClass(act, c);
				act.startActivity(intent);
			}
		}
	}

	/**
	 * Returns true for web apps without isRequireLogin. Otherwise a temp user gets the temp-user
	 * dialog and false, while other users are checked against the app's regType list, and a failed
	 * check shows the matching message dialog and returns false. An email counts as missing when
	 * it is blank or equals the literal compared below.
	 */
	private static boolean canOpenWebApp(Activity act, WebAppEntity wae) {
		boolean canOpen = true;
		if(wae != null) {
			if(wae.isRequireLogin) {
				List<String> limitLoginType = AppData.getApp().regType;
				boolean isTempUser = Account.isTempUser();
				UserEntity ue = Account.getUser();
				if(isTempUser) {
					//临时用户处理
					DialogManager.showTempUserDialog(act);
					canOpen = false;
				} else {
					boolean hasLimitConfig = true;
					int limitMsgRes = 0;
					// Checks run in this order, so a list holding "normal" skips the email and
					// phone tests even when those are also present. With email and phone both
					// listed, either a non-blank lastname or a usable email passes; a list with
					// none of these values passes.
					if(limitLoginType.contains("normal")) {
						//不限制
					} else if(limitLoginType.contains("email") && limitLoginType.contains("phone")) {
						if(CommonUtil.isBlank(ue.lastname) &&
								(CommonUtil.isBlank(ue.profile.email) ||
										ue.profile.email.equals("m@m.mm"))) {
							hasLimitConfig = false;
							limitMsgRes = R.string.str_webapp_open_limit_phone_mail_dialog_msg;
						}
					} else if(limitLoginType.contains("email")) {
						if(CommonUtil.isBlank(ue.profile.email) ||
								ue.profile.email.equals("m@m.mm")) {
							hasLimitConfig = false;
							limitMsgRes = R.string.str_webapp_open_limit_mail_dialog_msg;
						}
					} else if(limitLoginType.contains("phone")) {
						if(CommonUtil.isBlank(ue.lastname)) {
							hasLimitConfig = false;
							limitMsgRes = R.string.str_webapp_open_limit_phone_dialog_msg;
						}
					}
					// limitMsgRes is read only here, and every branch that sets hasLimitConfig to
					// false also sets a message id.
					if(!hasLimitConfig) {
						canOpen = false;
						DialogManager.showSimpleMessageDialog(act,
							act.getString(limitMsgRes));
					}
				}
			}
		} else {
			canOpen = false;
		}
		return canOpen;
	}

	public static void openCustomPage(Activity act, int pageId) {
		Bundle b = new Bundle();
		b.putInt("page_id", pageId);
		Intent intent = new Intent(act, CustomPageActivity.class);
		intent.putExtras(b);
		act.startActivity(intent);
		
	}

	/**
	 * Each string is used as an image url, and index picks the image shown first. A null varargs
	 * array opens nothing, while zero ids still opens the gallery with an empty list.
	 */
	public static void openImgs(Activity act, int index, String... ids) {
		if(ids != null) {
			ArrayList<CommonGalleryActivity.CommonImgEntity> data = new ArrayList<CommonGalleryActivity.CommonImgEntity>();
			for(String id:ids) {
				CommonGalleryActivity.CommonImgEntity img = new CommonGalleryActivity.CommonImgEntity();
				img.url = id;
				data.add(img);
			}
			Bundle b = new Bundle();
			b.putSerializable("data", data);
			b.putInt("index", index);
			Intent intent = new Intent(act, CommonGalleryActivity.class);
			intent.putExtras(b);
			act.startActivity(intent);
		}
	}
	
	public static void openMedia(Activity act, String url) {
		Bundle b = new Bundle();
		b.putString("url", url);
		Intent intent = new Intent(act, CommonVideoActivity.class);
		intent.putExtras(b);
		act.startActivity(intent);
	}
	
	public static void openWebLink(Activity act, String url) {
		Bundle b = new Bundle();
		b.putString("url", url);
		Intent intent = new Intent(act, WebViewActivity.class);
		intent.putExtras(b);
		act.startActivity(intent);
	}

	/**
	 * Only the label "recommend" maps to a screen; any other label does nothing.
	 */
	public static void openBase(Activity act, String label) {
		Class c = null;
		if(label.equals("recommend")) {
			c = WebRecommendActivity.class;
		}
		if(c != null) {
			Intent intent = new Intent(act, c);
			act.startActivity(intent);
		}
	}
	
}
