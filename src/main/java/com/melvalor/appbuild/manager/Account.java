/*
 * Static helpers for user authentication that keep the logged-in user in MsgCache under a single
 * key. login posts the credentials, then refreshUserInfo fetches the user record and the profile
 * and caches the combined entity only when both requests succeed. autoLogin registers the device
 * and then runs login, so one call covers the whole chain. getUser and isTempUser only read that
 * cache, so they depend on an earlier successful refresh. The remaining methods each send one
 * request (name, avatar, SMS code) and return its ResultData.
 */
package com.melvalor.appbuild.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.loopj.android.http.RequestParams;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.MsgApplication;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.HeadEntity;
import com.melvalor.appbuild.model.UserEntity;
import com.melvalor.appbuild.model.UserProfileEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.FileUtils;
import com.melvalor.appbuild.utils.MsgCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 用户认证管理
 */
public class Account {
	
	/**
	 * 默认密码
	 */
	public static final String DEFAULT_PWD = "1234";
	
	/**
	 * 用户缓存Key
	 */
	private static final String USER_CACHE_KEY = "Account_user";
	/**
	 * uuid的Key
	 */
	private static final String UUID_CACHE_KEY = "Account_uuid";
	
	
	/**
	 * 获取当前登录用户，如果未登录则返回null。<br>
	 * 
	 * <p>此方法会通过读取缓存来返回用户信息，耗时超短，请在需要的时候多次调用此方法，而避免定义全局变量来存储用户信息（容易导致错误）。
	 * 
	 * @return 用户信息
	 */
	public static UserEntity getUser(){
		
		// Returns whatever is stored under USER_CACHE_KEY; in this class only refreshUserInfo
		// writes that key.
		return (UserEntity)MsgCache.get(MsgApplication.getInstance())
				.getAsObject(USER_CACHE_KEY);
	}
	
	/**
	 * 判断当前客户是否为临时用户
	 * 
	 * @return 是否为临时用户
	 */
	public static boolean isTempUser() {
		UserEntity ue = Account.getUser();
		// Expects a cached user and decides temporary status only by the fixed username prefix.
		return ue.username.startsWith("kaoke");
	}
	
	
	/**
	 * 刷新用户信息
	 * @return 刷新用户信息后的返回信息
	 */
	public static ResultData refreshUserInfo() {
		
		// No credentials are passed here; the first request returns the user record that the
		// profile is then attached to.
		ResultData resultData = APIHttp.get("https://iapi.appbuild.example/iapi/user/login/");

		if (ResultManager.isOk(resultData)) {

			try {
				JSONObject job = new JSONObject((String) resultData.getData());
				UserEntity user = UserEntity.getInstanceFromJson(job);
				// The profile result replaces resultData, so when the first request succeeds, the
				// method returns the profile request's outcome.
				resultData = APIHttp.get("https://iapi.appbuild.example/iapi/ee/user/profile/");
				if (ResultManager.isOk(resultData)) {
					job = new JSONObject((String) resultData.getData());
					user.profile = UserProfileEntity
							.getInstanceFromJson(job);
					// The cache is written only when both requests succeed; if the profile request
					// fails, the previously cached user stays and that failure is returned.
					MsgCache.get(MsgApplication.getInstance()).put(
							USER_CACHE_KEY, user);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Covers JSON parse errors and a non-String payload in either response.
				resultData = ResultManager.createFailData("数据错误");
			}
		}
		return resultData;
	}
	
	
	/**
	 * 执行登录。<br>
	 * 其过程如下：登录->获取用户信息->缓存用户信息，并返回登录结果
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @return 返回码为零表示成功登录，不为零则表示出错。
	 */
	public static ResultData login(String username, String password){
		
		String url = "https://iapi.appbuild.example/iapi/user/login/";
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("username", username);
		values.put("password", password);
		
		// On failure the POST result is returned as is; on success its data is discarded and
		// refreshUserInfo's result is returned instead.
		ResultData resultData = APIHttp.post(url, values);
		if (ResultManager.isOk(resultData)){
			
			//重新获取一次最新用户信息，并写入缓存
			resultData = refreshUserInfo();
		}
		return resultData;
	}
	
	
	/**
	 * 执行自动注册，注册后立即使用刚注册的账户名进行登录并返回结果。<br>
	 * 其过程如下：注册->登录->执行登录返回的过程
	 * 
	 * @return 返回码为零表示操作成功，不为零则表示出错。
	 */
	public static ResultData autoLogin(){
		
		Context context = MsgApplication.getInstance();
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Identifier order is device ID, then Wi-Fi MAC, then a stored UUID, so the same device
		// sends the same value when it can.
		String device = tm.getDeviceId(); 
		
		// 注：对于手机，TelephonyManager中获取到的DeviceId就是IMEI；而对于平板，则获取不到（因为没有电话功能），则采用WiFi的MAC地址方式。若仍然获取不到，则使用UUID。
		if(CommonUtil.isBlank(device)){
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			device = info.getMacAddress(); 
			if(CommonUtil.isBlank(device)){
				// getUUID persists its value, so repeated registrations on a device with neither
				// ID nor MAC still send one stable identifier.
				device = Account.getUUID();
			}
			
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("type", "auto");
		values.put("reg_ver", "1");
		values.put("device", device);
		
		ResultData resultData = APIHttp.post("https://iapi.appbuild.example/iapi/user/register/auto/", values);
		
		if (ResultManager.isOk(resultData)){
			try{
				JSONObject job = new JSONObject((String)resultData.getData());
				UserEntity user = UserEntity.getInstanceFromJson(job);
				
				// The registered username is logged in with DEFAULT_PWD, so this returns login's
				// result, including the user refresh and caching.
				resultData = Account.login(user.username, Account.DEFAULT_PWD);
				
			}catch(Exception e){
				e.printStackTrace();
				resultData = ResultManager.createFailData("数据错误");
			}
		}
		
		return resultData;
		
	}
	
	/**
	 * 获取UUID，优先从本地取，如果没有则新生成一个并存储到本地。
	 * 
	 * @return UUID
	 */
	private static String getUUID(){
		
		String uuid = MsgCache.get(MsgApplication.getInstance()).getAsString(UUID_CACHE_KEY);
		if(CommonUtil.isBlank(uuid)){
			// A new UUID is made only when none is stored and is then cached, so later calls
			// return the same value.
			uuid = UUID.randomUUID().toString();
			MsgCache.get(MsgApplication.getInstance()).put(UUID_CACHE_KEY, uuid);
		}
		
		return uuid;
	}
	
	
	/**
	 * 更新用户名
	 * @param firstName 用户名
	 * @return 返回信息
	 */
	public static ResultData updateFirstName(String firstName) {
		String url = "https://iapi.appbuild.example/iapi/user/sign/";
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("first_name", firstName);
		// Only the server is updated; getUser keeps the old name until refreshUserInfo runs again.
		return APIHttp.put(url, values);
	}
	
	/**
	 * 上传头像
	 * 
	 * @param bitmap 头像图片
	 * @return 如果头像提交成功，则将该头像设置到资料服务器。
	 */
	public static ResultData uploadAvatar(Bitmap bitmap) {
		
		// The multipart request carries the original bitmap as s320, plus 100x100 and 50x50 scaled
		// copies as s100 and s50; each part is added only if its temp file could be created.
		RequestParams values = new RequestParams();
		try {
			File imgFile = FileUtils.createTmpFile("avatar_320.png");
			if (imgFile != null) {
				FileOutputStream fos = new FileOutputStream(imgFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				values.put("s320", imgFile);
			}
			File imgFile100 = FileUtils.createTmpFile("avatar_100.png");
			// The filter flag enables smoothing when the image is scaled down; PNG ignores the
			// quality value of 100.
			Bitmap bitmap100 = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
			if (imgFile100 != null) {
				FileOutputStream fos = new FileOutputStream(imgFile100);
				bitmap100.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				values.put("s100", imgFile100);
			}
			File imgFile50 = FileUtils.createTmpFile("avatar_50.png");
			Bitmap bitmap50 = Bitmap.createScaledBitmap(bitmap, 50, 50, true);
			if (imgFile50 != null) {
				FileOutputStream fos = new FileOutputStream(imgFile50);
				bitmap50.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				values.put("s50", imgFile50);
			}
			// The source bitmap is recycled here, so callers must not use it after this method.
			bitmap50.recycle();
			bitmap100.recycle();
			bitmap.recycle();
		} catch (Exception e) {
			// A failure while writing files is only logged; the upload still goes ahead with
			// whatever parts were added.
			e.printStackTrace();
		}
		bitmap.recycle();
		
		ResultData resultData = APIHttp.uploadFile("https://iapi.appbuild.example/iapi/user/head/", values);
		// Two steps: the upload's response gives a HeadEntity, and its id is then PUT to the
		// profile as "head". The profile PUT's result becomes the return value.
		if (ResultManager.isOk(resultData)) {
			try {
				JSONObject json = new JSONObject((String)resultData.getData());
				HeadEntity he = HeadEntity.getInstanceFromJson(json);
				if(he != null) {
					
					//把头像信息设置到资料服务器
					HashMap<String, String> headValues = new HashMap<String, String>();
					headValues.put("head", he.id);
					resultData = APIHttp.put("https://iapi.appbuild.example/iapi/ee/user/profile/", headValues);
					
				} else {
					// A response that yields no entity keeps the upload data but is marked as an
					// error.
					resultData.setCode(ResultManager.ERROR);
				}
			} catch (Exception e) {
				// A parse failure is only logged, so the upload's successful result is returned.
				e.printStackTrace();
			}
		}
		
		return resultData;
	}

	/**
	 * 获取手机验证码接口
	 * @param mobile 手机号码
	 * @return 返回处理结果
	 */
	public static ResultData getSmsCode(String mobile) {
		
		String url = "https://iapi.appbuild.example/iapi/misc/smscode/";
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("mobile", mobile);
		return APIHttp.post(url, values);
	}

	public static ResultData checkSmsCode(String mobile, String code) {
		// mobile and code are inserted directly as path segments.
		String url = String.format("https://iapi.appbuild.example/iapi/misc/smscode/validation/%s/%s/", mobile, code);
		return APIHttp.get(url);
	}
}
