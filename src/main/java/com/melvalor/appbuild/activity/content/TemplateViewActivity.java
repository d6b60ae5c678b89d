/*
 * Shows one article in a WebView by loading a local HTML template chosen from the article's
 * content-type systitle, then pushing the article JSON into that page once its first load
 * finishes. The bottom bar buttons and the options menu lead to collect, like, share, comment,
 * share-record and chat actions. A JavaScript bridge lets page scripts open galleries, media,
 * links, web apps, profiles and shops, or ask for server data through TemplateTask, whose result
 * is handed back to a JS callback named by the page. Font size and screen brightness chosen in the
 * "more" popup are saved in this activity's private preferences; font size is reapplied each time
 * content is rendered.
 */
package com.melvalor.appbuild.activity.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.CommentListActivity;
import com.melvalor.appbuild.activity.IMActivity;
import com.melvalor.appbuild.activity.IMChatActivity;
import com.melvalor.appbuild.activity.ShopDetailActivity;
import com.melvalor.appbuild.activity.ShareRecordListActivity;
import com.melvalor.appbuild.activity.UserInfoPreviewActivity;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MyWebViewClient;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.manager.TemplateFileManager;
import com.melvalor.appbuild.manager.UserActionRecord;
import com.melvalor.appbuild.model.ShopEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.third.WeiboShareActivity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.SharePanelView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 渲染模板文章界面
 */
public class TemplateViewActivity extends BaseContentActivity implements View.OnClickListener, SharePanelView.OnShareBtnClickListener {
	
	/**
	 * Used both as the initial font size passed to insertContent and as the seek bar position when
	 * no size has been saved yet.
	 */
	private static final int DEFAULT_FONT_SIZE = 18;
	/** 记录文章亮度值的key **/
	private static final String SP_ARTICLE_BRIGHT_KEY = "article_bright_display";
	/** 记录文章字体大小值的key **/
	private static final String SP_ARTICLE_FONT_SIZE_KEY = "article_font_size";
	
	/**
	 * Created in onCreate; showContent, the font seek bar, the weibo capture and TemplateTask
	 * callbacks all drive this same view.
	 */
	private WebView webView = null;
	private View bottom = null;
	private ImageView shareBtn, collectBtn, likeBtn, moreBtn;
	
	
	/**
	 * Setup order matters: the template check runs before any view is inflated, and the JS bridge
	 * and clients are attached before the page is loaded, so the first onPageFinished can reach
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//需要检查模板文件是否可用
		if(!TemplateFileManager.isTemplateAvailable()){
			finish();
			return;
		}
		
		setContentView(R.layout.activity_template_view);
		
		bottom = findViewById(R.id.bottom_bar);
		shareBtn = (ImageView) findViewById(R.id.share);
		collectBtn = (ImageView) findViewById(R.id.collect);
		likeBtn = (ImageView) findViewById(R.id.like);
		moreBtn = (ImageView) findViewById(R.id.more);
		
		shareBtn.setOnClickListener(this);
		collectBtn.setOnClickListener(this);
		likeBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		
		String sysTitle = article.ctype.systitle;
		String templatePath = TemplateFileManager.getTemplatePath(sysTitle);
		
		// Only these three systitles keep the template; zhuanti and dianshang also hide the bottom
		// bar, and their toolbar actions come from onCreateOptionsMenu instead.
		if(sysTitle.equals("hunpai")){
			// 保留模板路径和底栏
		}else if(sysTitle.equals("zhuanti")){
			bottom.setVisibility(View.GONE);
		}else if(sysTitle.equals("dianshang")){
			bottom.setVisibility(View.GONE);
		}else{
			// Any other systitle loads an empty page, which still finishes loading and so still
			// triggers showContent.
			templatePath = "about:blank";
		}
		
		// type为1时不显示收藏
		if(type == OpenContentHelper.TYPE_ARTICLE){
			collectBtn.setVisibility(View.GONE);
		}
				
		// 如果没有任何分享key，则不显示分享按钮
		if(CommonUtil.isBlank("YOUR_WEIXIN_APP_ID") && CommonUtil.isBlank("YOUR_WEIBO_APP_KEY")){
			shareBtn.setVisibility(View.GONE);
		}
		
		sharePanelView.setOnShareBtnClickListener(this);
		
		webView = (WebView) findViewById(R.id.webview);
		// Exposed to page scripts as window.external; its methods are called off the UI thread,
		// which is why each one posts its work through runOnUiThread.
		webView.addJavascriptInterface(new TemplateViewJsInterface(), "external");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.setWebChromeClient(new WebChromeClient());
		// The flag makes content injection happen once, on the first finished load; later page
		// loads in the same view do not call showContent again.
		webView.setWebViewClient(new MyWebViewClient(this){
			
			private boolean firstLoaded = false;
			
			@Override
			public void onPageFinished(WebView view, String url) {
				if(!firstLoaded){
					firstLoaded = true;
					showContent();
				}
			}
		});
		
		if(CommonUtil.isBlank(sysTitle)){
			// base64, so that a '#' or '%' in the content is not read as part of a URL
			webView.loadData(Base64.encodeToString(article.content.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
		}else{
			webView.loadUrl(templatePath);
		}
		
	}
	
	/**
	 * Menu content depends on systitle: hunpai shows its menu only when comments are enabled,
	 * zhuanti shows none, and dianshang strips items whose feature is not available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		String sysTitle = article.ctype.systitle;
		if(sysTitle.equals("hunpai")){
			if(article.enableComment){
				inflater.inflate(R.menu.menu_template_view, menu);
			}
		}else if(sysTitle.equals("zhuanti")){
			// 专题不显示 
		}else if(sysTitle.equals("dianshang")){
			
			inflater.inflate(R.menu.menu_template_dianshang, menu);
			if(CommonUtil.isBlank("YOUR_WEIXIN_APP_ID") && CommonUtil.isBlank("YOUR_WEIBO_APP_KEY")){
				menu.removeItem(R.id.action_share);
			}
			
			if(!article.enableComment){
				menu.removeItem(R.id.action_comment);
			}
			
			// With neither chat feature, the advisory item is removed, since openChat would have
			// no screen to open.
			if(!AppData.hasWebapp("chatroom") && !AppData.hasWebapp("customerservice")){
				menu.removeItem(R.id.action_advisory);
			}
			
		}
		
		// 自己的文章（从我的文章打开，type为1）可查看分享记录
		if(type == OpenContentHelper.TYPE_ARTICLE){
			// Added in code rather than from a menu resource, so it appears for every systitle
			// when the article is the user's own.
			menu.add(Menu.NONE, R.id.action_share_record, Menu.NONE, R.string.str_share_record);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every branch breaks and then falls through to the superclass, so items handled by the
		// base class still work.
		switch (item.getItemId()) {
			
			case R.id.action_comment:{
				if(article.enableComment){
					// Temporary accounts get a prompt dialog instead of the comment list.
					if(Account.isTempUser()){
						DialogManager.showTempUserDialog(this);
						break;
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("article_id", article.id);
					
					openActivity(CommentListActivity.class, bundle);
				}
				
				break;
			}
			case R.id.action_share:{
				sharePanelView.show();
				break;
			}
			case R.id.action_collect:{
				doCollect();
				break;
			}
			case R.id.action_like:{
				doLike();
				break;
			}
			case R.id.action_advisory:{
				openChat();
				break;
			}
			case R.id.action_share_record:{
				Bundle bundle = new Bundle();
				bundle.putString("id", article.id);
				openActivity(ShareRecordListActivity.class, bundle);
				break;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Bottom bar clicks share doCollect, doLike and the share panel with the menu actions, so both
	 * entry points behave the same.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collect:{
				doCollect();
				break;
			}
			case R.id.share:{
				sharePanelView.show();
				break;
			}
			case R.id.like:{
				doLike();
				break;
			}
			case R.id.more:{
				showMorePanel();
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Only the "weibo" key is handled here; other keys do nothing in this method.
	 */
	@Override
	public void onShareBtnClicked(String key) {
		
		if(key.equals("weibo")){
			// webview只能在主线程绘制，截屏后在后台保存
			Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
			webView.draw(new Canvas(bitmap));
			// The bitmap is written to a file on the background thread and recycled there, so it
			// must not be used after this call.
			new TemplateTask(TemplateTask.TASK_CAPTURE_WEBVIEW).execute(bitmap);
		}
		
	}
	
	/**
	 * 内容渲染入口
	 */
	private void showContent(){
		
		// A browse record is sent only for the pub type, using the pub id and the article title.
		if(type == OpenContentHelper.TYPE_PUB){
			UserActionRecord.sendRecord(pub.pubId, article.title, "browse", getApplicationContext());
		}
		
		// 检查文章来源
		String source = "";
		// For share content the source is the sharer's first name; any type not listed keeps the
		// empty string.
		switch (type) {
			case OpenContentHelper.TYPE_ARTICLE:{
				source = article.source;
				break;
			}
			case OpenContentHelper.TYPE_PUB:{
				source = article.source;
				break;
			}
			case OpenContentHelper.TYPE_SHARE:{
				source = share.opMaster.firstname;
				break;
			}
		}
		
		// 来源放在JS单引号字符串中，需要转义
		if(source != null){
			// Backslashes are escaped first so the later escapes are not doubled; for example a
			// source of it's becomes it\'s inside the quotes.
			source = source.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
		
		// 加载文章渲染使用的预先定义的字体大小
		int fontSize = getPreferences(Context.MODE_PRIVATE).getInt(SP_ARTICLE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
		
		// Builds a call like insertContent({...},1,18,'it\'s'): the article JSON is inserted as a
		// literal, followed by a random 0 or 1, the saved font size and the quoted source.
		webView.loadUrl("javascript:insertContent(" + article.json + "," + new Random().nextInt(2) + "," + fontSize + ",'" + source + "')");
	}
	
	/**
	 * 显示更多选项面板
	 */
	private void showMorePanel(){
		
		// A new popup and layout are built on every call, so the seek bars always start from the
		// saved preference values.
		PopupWindow popupWindow = new PopupWindow(this);
		
		View rootView = getLayoutInflater().inflate(R.layout.view_template_more_panel, null);
		
		SeekBar light = (SeekBar) rootView.findViewById(R.id.progress_light);
		SeekBar fontSize = (SeekBar) rootView.findViewById(R.id.progress_font_size);
		
		// 加载文章渲染使用的预先定义的亮度值
		float lightProgress = getPreferences(Context.MODE_PRIVATE).getFloat(SP_ARTICLE_BRIGHT_KEY, 0);
		// A stored 0 means brightness was never set, because the listener below never saves 0; the
		// seek bar then keeps its layout position.
		if(lightProgress != 0){
			light.setProgress((int) (lightProgress * 100));
		}
		
		light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				float lightProgress = seekBar.getProgress();
				// Progress 0 is raised to 1 so the saved brightness is never 0, which would later
				// read as "not set".
				if(lightProgress == 0){
					lightProgress = 1;
				}
				// Progress is divided by 100 into the 0 to 1 window range; for example progress 40
				// is saved and applied as 0.4, and reading it back gives 0.4 * 100 = 40.
				float bright = lightProgress / 100;
				// 设置屏幕亮度
				setScreenBrightness(bright);
				// 记录当前设置
				getPreferences(Context.MODE_PRIVATE).edit().putFloat(SP_ARTICLE_BRIGHT_KEY, bright).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
		});
		
		// 加载文章渲染使用的预先定义的字体大小
		int fontProgress = getPreferences(Context.MODE_PRIVATE).getInt(SP_ARTICLE_FONT_SIZE_KEY, DEFAULT_FONT_SIZE);
		
		// The saved font size is used directly as the seek bar position, and the seek bar position
		// is used directly as the size sent to the page.
		fontSize.setProgress(fontProgress);
		
		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The new size is applied to the open page right away and saved, so the next
				// showContent starts with it.
				int progress = seekBar.getProgress();
				// 最小字号设为1
				if(progress == 0){
					progress = 1;
				}
				// 重置网页字号
				webView.loadUrl("javascript:changeFontSize(" + progress + ")");
				// 记录字号设置
				getPreferences(Context.MODE_PRIVATE).edit().putInt(SP_ARTICLE_FONT_SIZE_KEY, progress).commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
		});
		
		// 展示文章标题和发布日期
		String detailContent = "标题:" + article.title + "\n创建时间" + article.getCtime();
		// Shows the article title and creation time, one per line.
		TextView details = (TextView) rootView.findViewById(R.id.detail);
		details.setText(detailContent);
		
		popupWindow.setContentView(rootView);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		// Focusable and outside-touchable are set together with a background so that a tap outside
		// the popup dismisses it.
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * 设置屏幕亮度按照滑块的当前值
	 * 
	 * @param brightness 取值范围为0～1
	 */
	private void setScreenBrightness(float brightness){
		// Changes only this window's brightness attribute; the system brightness setting is left
		// alone.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * One task per request: the constructor's task code selects what doInBackground does and how
	 * onPostExecute uses the result.
	 */
	private class TemplateTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
		
		private static final int TASK_CAPTURE_WEBVIEW = 100;
		private static final int TASK_GET_PUBREL = 200;
		private static final int TASK_GET_SHOPSTORE = 300;
		
		/**
		 * Set once in the constructor; -1 matches no case, so doInBackground would return null.
		 */
		private int task = -1;
		/**
		 * Name of the page function to call with the result; written in doInBackground and read in
		 * onPostExecute.
		 */
		private String webCallBack = "";
		
		public TemplateTask(int task) {
			super(TemplateViewActivity.this);
			this.task = task;
		}

		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData data = null;
			switch (task) {
				case TASK_CAPTURE_WEBVIEW:{
					data = captureWebView((Bitmap) params[0]);
					break;
				}
				case TASK_GET_PUBREL:{
					webCallBack = (String) params[1];
					data = getPubRel((String) params[0]);
					break;
				}
				case TASK_GET_SHOPSTORE:{
					webCallBack = (String) params[1];
					data = getShopStore((String) params[0]);
					break;
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);
			// Results are dropped if the task was cancelled or the activity is closing, so no
			// screen is opened and no script runs on a view that is going away.
			if(isCancelled() || isFinishing()){
				return;
			}
			
			// A result that is not OK shows its message as a toast, but only when the result
			// object is non-null, so a failed capture that returns null stays silent.
			if(ResultManager.isOk(data)){
				switch (task) {
					case TASK_CAPTURE_WEBVIEW:{
						String weiboContent = "【" + article.title + "】 " + article.desc;
						// The weibo text is "【title】 desc" cut to its first 100 characters.
						if(weiboContent.length() > 100){
							weiboContent = weiboContent.substring(0, 100);
						}
						Bundle bundle = new Bundle();
						bundle.putSerializable("article", article);
						bundle.putSerializable("content", weiboContent);
						// The captured PNG is passed by its absolute path.
						bundle.putString("img", ((File)data.getData()).getAbsolutePath());
						openActivity(WeiboShareActivity.class, bundle);
						break;
					}
					case TASK_GET_PUBREL:{
						// The server's response text is pasted directly as the callback's
						// argument, for example cb({...}) when webCallBack is "cb".
						String pubRelJson = (String) data.getData();
						// 回调H5页面
						webView.loadUrl("javascript:" + webCallBack + "(" + pubRelJson + ")");
						break;
					}
					case TASK_GET_SHOPSTORE:{
						String shopJson = (String) data.getData();
						// 回调H5页面
						webView.loadUrl("javascript:" + webCallBack + "(" + shopJson + ")");
						break;
					}
				}
				
			}else if(data != null){
				ToastUtils.showShort(getApplicationContext(), data.getMessage());
			}
		}
		
		/**
		 * 保存当前webview的截屏，用于微博分享
		 * @param bitmap
		 * @return
		 */
		private ResultData captureWebView(Bitmap bitmap){
			// Returns success data holding the file only when a temp file named with the current
			// time exists and the PNG was written; otherwise it returns null.
			if(bitmap != null){
				
				try {
					File file = FileUtils.createTmpFile("weibo_" + System.currentTimeMillis() + ".png");
					if(file != null && file.exists()){
						FileOutputStream fos = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
						// The bitmap is recycled only after a successful write.
						bitmap.recycle();
						
						return ResultManager.createSuccessData(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		/**
		 * 根据pubId获取pub with rel
		 */
		private ResultData getPubRel(String pubId){
			// The pub id is placed into the URL path as given.
			String url = String.format("https://api.example/iapi/app/publication/%s/rel/", pubId);
			return APIHttp.get(url);
		}
		
		/**
		 * 根据shopId获取shop with storename
		 */
		private ResultData getShopStore(String shopId){
			// The shop id is placed into the URL path as given.
			String url = String.format("https://api.example/iapi/app/shopstore/%s/", shopId);
			return APIHttp.get(url);
		}
	}
	
	/**
	 * JS调本地接口
	 */
	private class TemplateViewJsInterface {
		
		/**
		 * 打开图集
		 */
		@JavascriptInterface
		public void showImgset(){
			// Each bridge method hands its work to the UI thread, since it is called from a
			// WebView background thread and opens activities.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The object passed on matches the content type; a type that is not listed
					// passes null.
					Object obj = null;
					if(type == OpenContentHelper.TYPE_PUB){
						obj = pub;
					}else if(type == OpenContentHelper.TYPE_SHARE){
						obj = share;
					}else if(type == OpenContentHelper.TYPE_ARTICLE){
						obj = article;
					}
					
					OpenContentHelper.openContent(TemplateViewActivity.this, obj, "tuji", null);
				}
			});
		}
		
		@JavascriptInterface
		public void showPic(final int index){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Object obj = null;
					if(type == OpenContentHelper.TYPE_PUB){
						obj = pub;
					}else if(type == OpenContentHelper.TYPE_SHARE){
						obj = share;
					}else if(type == OpenContentHelper.TYPE_ARTICLE){
						obj = article;
					}
					Bundle bundle = new Bundle();
					// page_index tells the gallery which image to start on.
					bundle.putInt("page_index", index);
					bundle.putString("show_what", "imgs");
					
					OpenContentHelper.openContent(TemplateViewActivity.this, obj, "tuji", bundle);
				}
			});
		}
		
		/**
		 * 播放一个视频
		 * @param path
		 */
		@JavascriptInterface
		public void playVideo(final String path){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					Object obj = null;
					if(type == OpenContentHelper.TYPE_PUB){
						obj = pub;
					}else if(type == OpenContentHelper.TYPE_SHARE){
						obj = share;
					}else if(type == OpenContentHelper.TYPE_ARTICLE){
						obj = article;
					}
					Bundle bundle = new Bundle();
					bundle.putString("video_path", path);
					OpenContentHelper.openContent(TemplateViewActivity.this, obj, "shipin", bundle);
				}
			});
		}
		
		/**
		 * 播放一个音频
		 * @param path
		 */
		@JavascriptInterface
		public void showAudio(final String path){
			// Takes the same route as playVideo, sending the path under the "video_path" key with
			// "shipin".
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Object obj = null;
					if(type == OpenContentHelper.TYPE_PUB){
						obj = pub;
					}else if(type == OpenContentHelper.TYPE_SHARE){
						obj = share;
					}else if(type == OpenContentHelper.TYPE_ARTICLE){
						obj = article;
					}
					
					Bundle bundle = new Bundle();
					bundle.putString("video_path", path);
					OpenContentHelper.openContent(TemplateViewActivity.this, obj, "shipin", bundle);
				}
			});
		}
		
		/**
		 * 打开网页链接
		 * @param link
		 */
		@JavascriptInterface
		public void openlink(final String link){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					OpenContentHelper.openWebLink(TemplateViewActivity.this, link);
				}
			});
		}
		
		/**
		 * 根据id打开pub
		 * 
		 * @param id
		 */
		@JavascriptInterface
		public void openpub(final int id){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The numeric id is turned into a string before opening the pub.
					OpenContentHelper.open(TemplateViewActivity.this, OpenContentHelper.TYPE_PUB, "" + id);
				}
			});
		}
		
		/**
		 * 打开一个webapp
		 * 
		 * @param id
		 * @param data
		 */
		@JavascriptInterface
		public void openwebapp(final String id, final String data){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// 打开地图路线时记录用户行为
					WebAppEntity app = AppData.getWebAppById(id);
					// A "map" action is recorded only when the web app exists, its systitle is
					// "map/route" and the content is a pub.
					if(app != null && app.systitle.equals("map/route") && type == OpenContentHelper.TYPE_PUB){
						UserActionRecord.sendRecord(pub.pubId, article.title, "map", getApplicationContext());
					}
						
					OpenContentHelper.openWebApp(TemplateViewActivity.this, id, data);
				}
			});
		}
		
		/**
		 * 打开聊天
		 */
		@JavascriptInterface
		public void openchat(){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					openChat();
				}
			});
		}
		
		/**
		 * 打开一个用户
		 * @param username
		 */
		@JavascriptInterface
		public void show_user_profile(final String username){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A blank username opens nothing.
					if(!CommonUtil.isBlank(username)){
						Bundle bundle = new Bundle();
						bundle.putString("username", username);
						openActivity(UserInfoPreviewActivity.class, bundle);
					}
				}
			});
		}
		
		/**
		 * 获取当前pub关联的rel对象
		 * @param callback
		 */
		@JavascriptInterface
		public void web_get_pubrel(final String callback){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Always uses the current pub's id, not one sent by the page; the result goes
					// to the named callback.
					new TemplateTask(TemplateTask.TASK_GET_PUBREL).execute(pub.pubId, callback);
				}
			});
		}
		
		/**
		 * 根据shopId获取到shop对应的storename
		 * 
		 * @param shopId
		 * @param callback
		 */
		@JavascriptInterface
		public void web_get_shopstore(final String shopId, final String callback){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The loading dialog is turned off for this lookup.
					new TemplateTask(TemplateTask.TASK_GET_SHOPSTORE).setShowLoadingDialog(false).execute(shopId, callback);
				}
			});
		}
		
		/**
		 * 打开某个shop
		 * @param shopId
		 */
		@JavascriptInterface
		public void web_open_shopstore(final String shopId){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// Linear search by id in the cached shop list; the first match is opened, and
					// no match or a null list does nothing.
					List<ShopEntity> shops = AppData.getShops();
					if(shops != null){
						for(ShopEntity shop : shops){
							if(shop.id.equals(shopId)){
								Bundle bundle = new Bundle();
								bundle.putSerializable("shop", shop);
								
								openActivity(ShopDetailActivity.class, bundle);
								break;
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * 打开聊天或客服
	 */
	private void openChat() {
		
		// Availability is checked before the account type, but temporary users only see the prompt
		// dialog.
		boolean hasChatRoom = AppData.hasWebapp("chatroom");
		boolean hasCustomerService = AppData.hasWebapp("customerservice");
		
		if(Account.isTempUser()){
			DialogManager.showTempUserDialog(this);
		}else{
			// With both features, the IM screen opens on its customer-service fragment with the
			// article author's username and nickname.
			if(hasChatRoom && hasCustomerService){
				// 跳转至聊天页面并打开客服界面
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				bundle.putString("article_service_username", article.master.username);
				bundle.putString("article_service_nickname", article.master.firstname);
				bundle.putBoolean("back_to_mainactivity", false);
				openActivity(IMActivity.class, bundle);
			}else if(hasChatRoom){
				Bundle bundle = new Bundle();
				bundle.putString("which_friend", article.master.username);
				bundle.putString("chat_type", "chat");
				bundle.putString("friend_nickname", article.master.firstname);
				bundle.putString("chat_usage_type", "normal");
				openActivity(IMChatActivity.class, bundle);
			}else if(hasCustomerService){
				Bundle bundle = new Bundle();
				bundle.putString("which_fragment", "custom_service");
				bundle.putBoolean("back_to_mainactivity", false);
				openActivity(IMActivity.class, bundle);
			}
		}
	}
	
}
