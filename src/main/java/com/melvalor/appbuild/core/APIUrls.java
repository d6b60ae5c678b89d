/*
 * Holds the client's endpoint addresses as public static final strings. Callers read them directly
 * and usually pass them to String.format to fill their %s slots. Two base prefixes come first:
 * URL_API on the main domain, and WAPI_API on a second host derived from that domain. Most
 * addresses append a relative path to one of these prefixes, while a few are absolute and ignore
 * both. Nothing is instantiated or changed at run time; every value is fixed once the class is
 * initialized.
 */
package com.melvalor.appbuild.core;

/**
 * API接口地址
 */
public class APIUrls {

	/**
	 * This is the one place to change the main host. URL_MAIN, URL_API and, through the
	 * substitution below, WAPI_DOMAIN all derive from it. The host must contain "iapi" for the
	 * second host to follow it; otherwise WAPI_DOMAIN falls back to a fixed name.
	 */
	public final static String URL_DOMAIN="iapi.appservice.example";
	public final static String URL_MAIN="https://"+APIUrls.URL_DOMAIN;
	public final static String URL_API = URL_MAIN+"/iapi/";
	
	// wapi域名由接口域名中的iapi换成app得到
	public final static String WAPI_DOMAIN = (URL_DOMAIN.contains("iapi")? URL_DOMAIN.replace("iapi", "app") : "app.appservice.example");
	public final static String WAPI_API = "https://" + WAPI_DOMAIN + "/";
	/**
	 * These addresses reach WAPI_API by qualified name. Static fields initialize in textual order,
	 * and a qualified reference to a field declared further down compiles but reads null, giving a
	 * "null" prefix, so new ones must stay below WAPI_API. The single %s is filled positionally,
	 * e.g. 12 gives .../wapi/st_subscribe/app/12/.
	 */
	public final static String URL_POST_SUB_LIMB_DATA =     APIUrls.WAPI_API + "wapi/st_subscribe/app/%s/";
	//wapi/permission/client/user/:uid/app/:app_id/
	public final static String URL_GET_PERMISSION_DATA =    APIUrls.WAPI_API + "wapi/permission/client/user/%s/app/%s/";
	public final static String URL_GET_CUSTOM_BAR_DATA =    APIUrls.WAPI_API + "wapi/diyfuncbar/app/%s/";	
	/**
	 * The path continues after the slot with tn/, so the filled value sits mid-path rather than at
	 * the end.
	 */
	public final static String URL_GET_UNIONPAY_TN =        APIUrls.WAPI_API + "wapi/pay_service/unionpay/app/%s/tn/";//银联获取TN码	
	public final static String URL_GET_CAROUSEL_DATA =      APIUrls.WAPI_API + "wapi/carousel/banner/app/%s/";
	/**
	 * Despite the long path there is one %s. Calling String.format with no argument for it throws
	 * MissingFormatArgumentException, while extra arguments are silently ignored.
	 */
	public final static String URL_GET_CUSTOM_SERVICE_DATA =APIUrls.WAPI_API + "wapi/customerservice/customerservice/csgroup/app/%s/";	
	//wapi/thirdpartylogin/app/:app_id/
	public final static String URL_GET_THIRD_PARTY_LOGIN_DATA = APIUrls.WAPI_API + "wapi/thirdpartylogin/app/%s/";
	public final static String URL_GET_CHAT_GROUP = APIUrls.WAPI_API + "wapi/groupchat/groupchat/app/%s/";
	/**
	 * The slot follows groupchat/ rather than app/, so it names a different segment than
	 * URL_GET_CHAT_GROUP's slot even though both take one value.
	 */
	public final static String URL_PUT_APPLY_CHAT_GROUP = APIUrls.WAPI_API + "wapi/groupchat/user/groupchat/%s/";
	
	//POST	获取当前这个ID号的application
	public final static String URL_GET_POINT_LIST_JN  =      APIUrls.WAPI_API + "wapi/pointmanage/app/%s/";
	//POST	插入一个积分记录
	public final static String URL_POST_POINT_RECORD_JN  =      APIUrls.WAPI_API + "wapi/pointmanage/record/";
	 
	//GET	wapi/virtual_money/record_all/:uid/:app_id/	虚拟币记录
	public final static String URL_GET_VIRTUAL_PAY_RECORD_TZX  =      APIUrls.WAPI_API + "wapi/virtual_money/record_all/%s/%s/";
	
	//GET	用户共有多少虚拟币
	public final static String URL_GET_VIRTUAL_MONEY_TZX  =      APIUrls.WAPI_API + "wapi/virtual_money/read/%s/%s/";
	
	//GET	微信获取订单支付信息
	public final static String URL_GET_WECHAT_PAY_INFO_JN  =      APIUrls.WAPI_API + "wapi/wxpay/";
	
	//GET	恒境宝结算
	public final static String URL_GET_USER_BANK_INFO_JN  =      APIUrls.WAPI_API + "wapi/hjbpay/getuserinfo/user/%s/";

	//POST	绑定用户的银行账号信息
	public final static String URL_BIND_USER_BANK_JN  =      APIUrls.WAPI_API + "wapi/hjbpay/bindbank/";
	
	
	//POST	生成订单并获取签名
	public final static String URL_HJB_CREATE_ORDER_JN  =      APIUrls.WAPI_API + "wapi/hjbpay/placeorder/";
	
	//POST	使用签名进行快捷支付
	public final static String URL_HJB_PAY_JN  =      APIUrls.WAPI_API + "wapi/hjbpay/quickpay/";
	
	// 获取商品的可用优惠券和总价 GET
	//shopstore_id=店铺id
	public final static String URL_GET_SHOP_TOTALLY_MONEY_JN = APIUrls.WAPI_API + "wapi/shopcart/count/?shopstore_id=%s";
	
	// 获取钱包信息 GET
	public final static String URL_GET_SHOP_BILLING_JN = APIUrls.WAPI_API + "wapi/shopcart/wallet/%s/%s/%s/%s/%s/?status=%s";
	
	// 获取订单列表 GET
	// paytype: 0.微信 1.交易宝 2.余额 3.qq钱包
	public final static String URL_GET_ORDER_LIST_JN = APIUrls.WAPI_API + "wapi/shopcart/goodsmasterinfo/%s/%s/%s/%s/%s/?paytype=%s";
	
	// 修改订单支付状态接口 POST
	// 提供order_masterid
	public final static String URL_UPDATE_ORDER_STATUS = APIUrls.WAPI_API + "wapi/shopcart/payorder/%s/";
	
	//发送验证邮件 begin
	//GET		发送验证邮件并生成验证token
	public final static String URL_GET_EMAIL_VERIFY_CODE_TZX		= URL_API + "send/eamilcode/";
	
	//POST	检测验证码是否正确，是否有效
	public final static String URL_CHECK_EMAIL_VERIFY_CODE_TZX	 	= URL_API + "check/eamilcode/";
	//发送验证邮件 end
	
	//web表单 begin
	//GET wapi/form/:form_id/
	//    获取表单信息 form为表单信息，goods为订单信息。
	public final static String URL_GET_FORM_INFO = APIUrls.WAPI_API + "wapi/form/%s/";
	
	//POST wapi/form/goods/:form_id/ 
	//    更改或添加goods信息
	public final static String URL_UPDATE_GOODS_INFO = APIUrls.WAPI_API + "wapi/form/goods/%s/";
	
	//POST
	//    创建表单
	public final static String URL_CREATE_FORM = APIUrls.WAPI_API + "wapi/form/";
	
	//POST
	//    增加选择条目TableView   POST需要 Params{name:列表名称}
	public final static String URL_CREATE_FORM_LISTBOX = APIUrls.WAPI_API + "wapi/form/listbox/";
	
	//POST
	//    添加商品条目
	public final static String URL_CREATE_FORM_GOODS = APIUrls.WAPI_API + "wapi/form/goods/";
	
	//POST
	//    添加支付按钮
	public final static String URL_CREATE_FORM_PAYBTN = APIUrls.WAPI_API + "wapi/form/paybtn/";
	
	//POST
	//    项添加一个条目  parames{item_id, name}
	public final static String URL_ATTACH_ITEM_TO_LISTBOX = APIUrls.WAPI_API + "wapi/form/listbox/%s/additem/";

	//    表单绑定listbox
	public final static String URL_ATTACH_LISTBOX_TO_FORM = APIUrls.WAPI_API + "wapi/form/ctl/";
	
	
	//web表单  end
	
	public final static String URL_REG=URL_API+"user/register/";//注册
	/**
	 * A longer path under the same prefix, so it is a separate endpoint rather than a flag on
	 * URL_REG.
	 */
	public final static String URL_REG_AUTO=URL_API+"user/register/auto/";//自动注册
	public final static String URL_LOGIN=URL_API+"user/login/";//登录
	public final static String URL_RESETTING_USER=URL_API+"user/fix/";//重置密码
	public final static String URL_POST_ACTIVE_EMAIL=URL_API+"user/bindemail/";//绑定邮箱
	public final static String URL_BIND_PHONE=URL_API+"user/bindphone/";//绑定手机
	
	public final static String URL_GET_ALLSHARE=URL_API+"article/share/";//获取所有分享信息
	public final static String URL_GET_ALLARTICLE=URL_API+"article/";//获取文章
	
	/**
	 * The same string as URL_GET_ALLARTICLE and URL_CREATE_ARTICLE. The constants differ only in
	 * name, so which operation runs depends on how the caller sends the request, not on the
	 * address.
	 */
	public final static String URL_GET_UTIME=URL_API + "article/";//获取所有公开文章及分享文章，根据utime排序
	

	public final static String URL_GET_MISC_DOMAIN=URL_API+"misc/domain/";
	/**
	 * The group create, list, get, delete and update constants use just two strings: the bare
	 * collection path and that path plus one %s. Only the request method chosen by the caller
	 * tells these operations apart.
	 */
	public final static String URL_CREATE_CONTACTGROUP=URL_API+"contact/group/";
	public final static String URL_GET_CONTACTGROUP=URL_API+"contact/group/";
	public final static String URL_GET_CONTACTGROUP_ONE=URL_API+"contact/group/%s/";
	public final static String URL_DELETE_CONTACTGROUP=URL_API+"contact/group/%s/";
	public final static String URL_UPDATE_CONTACTGROUP=URL_API+"contact/group/%s/";
	
	public final static String URL_CREATE_CONTACT=URL_API+"contact/";
	
	/**
	 * Same pattern as the contact group addresses: the bare path for the collection, one %s for a
	 * single entry.
	 */
	public final static String URL_GET_ALLCONTACT=URL_API+"contact/";
	public final static String URL_GET_CONTACT_ONE=URL_API+"contact/%s/";
	public final static String URL_DELETE_CONTACT=URL_API+"contact/%s/";
	public final static String URL_UPDATE_CONTACT=URL_API+"contact/%s/";
	
	public final static String URL_UPLOAD_FILES=URL_API+"media/";
	
	/**
	 * Here the value follows article/ and precedes share/, whereas URL_DELETE_SHARE and
	 * URL_GET_SHARE put their slot after article/share/. Swapping these constants changes which
	 * resource the value names.
	 */
	public final static String URL_GET_SHARE_RECORDS=URL_API+"article/%s/share/";
	public final static String URL_DELETE_SHARE=URL_API+"article/share/%s/";
	public final static String URL_SAVE_PUB_TO_ARTICLE=URL_API+"share/%s/article/by_publication/";
	public final static String URL_GET_SHARE=URL_API+"article/share/%s/";
	/**
	 * Two slots filled in order. String.format does not URL-encode, so each value must already be
	 * valid as a path segment.
	 */
	public final static String URL_GET_SHARES_TZX=URL_API+"article/share/%s/%s/";//获取分享文章
	public final static String URL_CREATE_SHARE=URL_API+"article/%s/share/";
	
	public final static String URL_CREATE_ARTICLE=URL_API+"article/";
	public final static String URL_GET_COMMENT_ONE=URL_API+"article/comment/%s/";
	
	public final static String URL_DELETE_ARTICLE=URL_API+"article/%s/";
	/**
	 * Two slots after article/. It differs from URL_ADD_ARTICLE_RESOURCE and URL_DELETE_ARTICLE
	 * only by the extra segment.
	 */
	public final static String URL_UPDATE_ARTICLE_RESOURCE=URL_API+"article/%s/%s/";
	public final static String URL_ADD_ARTICLE_RESOURCE=URL_API+"article/%s/";
	
	/**
	 * Three slots filled left to right, e.g. format(URL_DELETE_ARTICLE_RES, "a", "b", "c") yields
	 * .../iapi/article/a/b/c/.
	 */
	public final static String URL_DELETE_ARTICLE_RES=URL_API+"article/%s/%s/%s/";
	
	public final static String URL_LIKE_ARTICLE=URL_API+"article/%s/like/";
	public final static String URL_GET_ARTICLE=URL_API+"article/%s/";
	public final static String URL_SAVE_SHARE_TO_ARTICLE=URL_API+"share/%s/article/";
	public final static String URL_MOVE_ARTICLE=URL_API+"article/%s/move/";

	/**
	 * Three slots after article/group/. URL_DELETE_ARTICLEGROUP and URL_UPDATE_ARTICLEGROUP share
	 * the root but take only one.
	 */
	public final static String URL_GET_ARTICLE_BY_GROUP_TZX=URL_API+"article/group/%s/%s/%s/";//根据分组获取文章
	
	public final static String URL_CREATE_ARTICLEGROUP=URL_API+"article/group/";
	public final static String URL_DELETE_ARTICLEGROUP=URL_API+"article/group/%s/";
	public final static String URL_UPDATE_ARTICLEGROUP=URL_API+"article/group/%s/";
	public final static String URL_GET_ARTICLEGROUP=URL_API+"article/group/";
	
	public final static String URL_CHANGE_PWD=URL_API+"user/password/change/";
	public final static String URL_FORGET_PWD=URL_API+"user/forget/password/";
	public final static String URL_UPDATE_USER_SIGN=URL_API+"user/sign/";
	public final static String URL_POST_HEAD_PHOTO=URL_API+"user/head/";
	
	public final static String URL_GET_MY_HEAD=URL_API+"user/head/";
	public final static String URL_GET_YOUR_HEAD=URL_API+"user/head/u/%s/";
	public final static String URL_GET_USER_POINT=URL_API+"ee/user/point/";
	public final static String URL_GET_USER_PROFILE=URL_API+"ee/user/profile/";
	/**
	 * The same path as URL_GET_USER_PROFILE plus one %s. Reading another user's profile needs the
	 * value; the slot-less form needs none.
	 */
	public final static String URL_GET_OTHER_USER_PROFILE=URL_API+"ee/user/profile/%s/";
	public final static String URL_UPDATE_USER_PROFILE=URL_API+"ee/user/profile/";
	public final static String URL_POST_USER_ACTION = URL_API + "ee/user/action/";
	public final static String URL_GET_SHOP_BY_USERNAME = URL_API + "app/user/%s/";
	
	// 商城
	public final static String URL_CREATE_PUB = URL_API + "app/publication/";
	public final static String URL_DELETE_PUB = URL_API + "app/publication/%s/";
	/**
	 * Five slots: one after app/ and four after publication/. Arguments must come in exactly this
	 * order; format(URL_GET_PUBS, a, b, c, d, e) yields app/a/publication/b/c/d/e/.
	 */
	public final static String URL_GET_PUBS = URL_API + "app/%s/publication/%s/%s/%s/%s/";
	public final static String URL_GET_PUB = URL_API + "app/publication/%s/";
	public final static String URL_CREATE_RESHARE = URL_API + "article/reshare/%s/";
	public final static String URL_GET_PUB_TEMPLATE = URL_API + "app/publication/tmpl/";
	public final static String URL_POST_CLIENT_INFO = URL_API + "client/download/";
	public final static String URL_PUT_BIND_PUB_FILTER_JN = URL_API + "app/structuralid/publication/%s/";      //绑定过滤器
	//日志接口
	//上传崩溃日志信息
	public final static String URL_POST_CRASH_INFO = URL_API + "client/crash/?platform=android";
	
	public final static String URL_GET_MESSAGEBOX_COUNT=URL_API+"messagebox/";
	
	/**收件箱列表**/
	public final static String URL_GET_MESSAGEBOX_LIST=URL_API+"messagebox/list/";
	
	/**查看消息**/
	public final static String URL_GET_MESSAGECENTER_LIST=URL_API+"messagecenter/message/%s/?time=%s";
	
	/**删除消息**/
	public final static String URL_POST_MESSAGECENTER=URL_API+"messagecenter/message/admin/";
	// 安卓大厅
	public final static String URL_GET_CHANNEL = URL_API + "app/";//获取具体应用信息
	public final static String URL_GET_SHOP_LIMB_LEAF_JN = URL_API + "app/limbleaf/%s/";//获取根据limbl的具体应用信息
	/**
	 * The same string as URL_GET_CHANNEL; both resolve to URL_API plus app/.
	 */
	public final static String URL_GET_APP_CHANNEL_DATA = URL_API + "app/";//获取App的数据
	public final static String URL_GET_APP_CHANNEL_DATA_TZX = URL_API + "app/start/";//获取应用的基本信息。
	public final static String URL_GET_APP_LIMB_DATA_TZX = URL_API + "app/%s/limb/";//获取应用的limb
	public final static String URL_GET_APP_SHOP_DATA_TZX = URL_API + "app/%s/shopstore/";
	public final static String URL_GET_APP_SHOP_TZX = URL_API + "app/shopstore/%s/";
	public final static String URL_GET_SHOP_ITEM_PUB_TZX = URL_API + "app/shop/%s/%s/";
	/**
	 * Two slots after shopstore/, where URL_GET_APP_SHOP_TZX has one. The extra segment keeps them
	 * distinct despite the shared root.
	 */
	public final static String URL_UPDATE_SHOP_INFO = URL_API + "app/shopstore/%s/%s/";
	public final static String URL_POST_SHOP_IMG = URL_API + "app/shopstoreimg/";
	
	//获取LEAF详情
	public final static String URL_GET_LEAF_DATA_TZX = URL_API + "app/limb/leaf/%s/only/";
	public final static String URL_GET_LEAF_TOP = URL_API + "app/limb/leaf/%s/top/";
	/**
	 * Ends in leafs/ after the slot, unlike the leaf addresses above, which end in only/ or top/.
	 */
	public final static String URL_GET_LIMB_DATA_TZX = URL_API + "app/limb/%s/leafs/";
	
	//获取自定义模块
	public final static String URL_GET_CUSTOM_PAGE = URL_API+"dp/page/";
	/**
	 * Adds one slot to the URL_GET_CUSTOM_PAGE path to address a single page.
	 */
	public final static String URL_GET_PAGE = URL_API+"dp/page/%s/";
	public final static String URL_CREATE_LIMB = URL_API + "app/limb/";//创建Limb
	public final static String URL_CREATE_LEAF = URL_API + "app/limb/leaf/";//创建Leaf
	public final static String URL_CREATE_APP_ICON = URL_API + "app/icon/";//创建启动页
	
	public final static String URL_POST_LEAF_CLICK = URL_API + "app/limb/leaf/click/";//添加LEAF点击
	public final static String URL_POST_PUB_CLICK = URL_API + "app/publication/click/";//添加PUBlication点击
	public final static String URL_GET_PUB_RECORD = URL_API + "app/publication/%s/record/";//获取单一PUBlication 记录
	public final static String URL_GET_PUB_REL = URL_API + "app/publication/%s/rel/";// 可用PUBlication列表信息
	
	//推送
	public final static String URL_GET_PUSH = URL_API+"app/publication/push/%s/%s/";
	public final static String URL_GET_ALL_APP_DATA = URL_API + "app/all/";//获取所有应用共大厅使用


    //获取系统头像
	public final static String URL_GET_ALL_SYSHEAD = URL_API + "user/head/sys/";

    //登录方式
	public final static String URL_GET_APP_LOGIN_TYPE = URL_API + "app/reg/type/";

    //获取过滤器
    public final static String URL_GET_FILTER = URL_API + "gfilterrelateapp/app/%s/type/quanguo/";

    //用户心情
	public final static String URL_GET_MOOD = URL_API + "user/mood/";


	//获取天气信息
	public final static String URL_GET_WEATHER = "http://m.weather.com.cn/data/%s.html";
	
	/**
	 * An absolute address on a separate public host, independent of URL_DOMAIN. The slot is the
	 * value of code= in the query string, and String.format does not encode it.
	 */
	public final static String URL_GET_WEATHER_360 = "http://cdn.weather.hao.360.cn/api_weather_info.php?app=hao360&_jsonp=&code=%s";
	public final static String URL_UPLOAD_ARTICLE_THUMBNAIL = URL_API + "article/thumbnail/";
	public final static String URL_ADD_COMMENT_RESOURCE = URL_API + "article/comment/resource/";
	public final static String URL_UPDATE_COMMENT_RESOURCE = URL_API + "article/comment/%s/resource/";
	public final static String URL_POST_COMMENT = URL_API + "article/%s/comment/";
	public final static String URL_CREATE_ARTICLE_COMMENT = URL_API + "article/";
	public final static String URL_GET_COMMENT = URL_API + "article/%s/comment/";
	
	/**
	 * Written in full rather than built from URL_API, so it keeps pointing at this host even if
	 * URL_DOMAIN changes. The slot fills the version parameter, e.g. "3.2" gives ...&version=3.2.
	 */
	public final static String URL_GET_UPDATE_INFO = "https://iapi.appservice.example/iapi/client/update/channel/?platform=android&version=%s";

    //三方平台登录
    public final static String URL_POST_THIRD_PARTY_QQ_LOGIN=URL_API+"user/login/qq/";
    public final static String URL_POST_THIRD_PARTY_SINA_LOGIN=URL_API+"user/login/sina/";
    public final static String URL_POST_THIRD_PARTY_WECHAT_LOGIN=URL_API+"user/login/weixin/";
    public final static String URL_POST_THIRD_PARTY_AUTO_REG=URL_API+"user/register/third/";

    //三方平台登录绑定
    public final static String URL_POST_THIRD_PARTY_LOGIN_BIND_WECHAT = URL_API+"user/bindweixin/";
	/**
	 * The bind path plus one %s, so binding and unbinding share a root and differ only by the
	 * trailing segment.
	 */
	public final static String URL_POST_THIRD_PARTY_LOGIN_DEBIND_WECHAT=URL_API+"user/bindweixin/%s/";//去掉绑定
    public final static String URL_POST_THIRD_PARTY_LOGIN_BIND_QQ = URL_API+"user/bindqq/";
	public final static String URL_POST_THIRD_PARTY_LOGIN_DEBIND_QQ=URL_API+"user/bindqq/%s/";//去掉绑定
    public final static String URL_POST_THIRD_PARTY_LOGIN_BIND_SINA = URL_API+"user/bindsina/";
	public final static String URL_POST_THIRD_PARTY_LOGIN_DEBIND_SINA=URL_API+"user/bindsina/%s/";//去掉绑定


	// 获取公共页面URL列表
	public final static String URL_GET_WEB_APP=URL_API+"web/app/";
	//获取公用URL
	public final static String URL_GET_WEB_APP_TYPE=URL_API+"web/app/optype/";

	//计费
	public final static String FEE_URL_GET_PHONE = "https://iapi.appservice.example/iapi/fee/userphone/";
	/**
	 * Like FEE_URL_GET_PHONE, these fee addresses repeat the host literally, so they do not follow
	 * URL_DOMAIN or URL_API.
	 */
	public final static String FEE_URL_FEE_AUTH = "https://iapi.appservice.example/iapi/fee/auth/";
	public final static String FEE_URL_FEE_ORDER = "https://iapi.appservice.example/iapi/fee/order/";

	/**
	 * Two slots, one after leaf/ and one after gf/, filled in that order.
	 */
	public final static String URL_GET_ALL_PUBS_JN = URL_API + "app/leaf/%s/publication/gf/%s/";//获取LEAF下的PUB

	//短信验证码
	public final static String URL_SMSCODE = URL_API + "misc/smscode/";
	
	/**
	 * Two slots after validation/, filled in order. URL_SMSCODE has none, so the two addresses
	 * differ only by the validation segment and its values.
	 */
	public final static String URL_SMSCODE_VALIDATION = URL_API + "misc/smscode/validation/%s/%s/";
}
