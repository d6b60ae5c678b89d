/*
 * Shows one person's details in a list with an avatar header, and lets the user edit contact
 * fields and save them. A contact passed in the launch extras supplies the rows directly.
 * Otherwise a username is used to fetch a profile over HTTP through UserInfoTask, and rows then
 * come from that profile. Edits only change the current* fields. Pressing back compares them with
 * the contact and, if any differ, sends an update first and leaves after it returns.
 * UserInfoHeader, UserInfoAdapter and the group popup all read and write the activity's shared
 * current* state.
 */
package com.melvalor.appbuild.activity;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.AbsNormalListAdapter;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.manager.Account;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.ContactManager;
import com.melvalor.appbuild.manager.DialogManager;
import com.melvalor.appbuild.model.ContactEntity;
import com.melvalor.appbuild.model.ContactGroupEntity;
import com.melvalor.appbuild.model.UserProfileEntity;
import com.melvalor.appbuild.task.MyLoadingAsyncTask;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.ToastUtils;
import com.melvalor.appbuild.view.BlurringView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs in one of two modes, chosen by whether a contact extra is present; most branches below
 * check contact against null to pick between contact data and the fetched userProfile.
 */
public class UserInfoPreviewActivity extends BaseToolBarActivity implements View.OnClickListener {
	private ListView listView=null;
	private UserInfoAdapter adapter=null;

	private String username=null;

	/**
	 * Holds the values as they were when opened; the current* fields are compared against it to
	 * detect unsaved edits.
	 */
	private ContactEntity contact=null;
	private UserProfileEntity userProfile=null;

	/**
	 * These are the working copies the editors change; they start empty and are seeded from the
	 * contact only when one is passed.
	 */
	private String currentName="";
	private String currentGroupId="";
	private String currentGroupName="";
	private String currentPhone="";
	private String currentCompany="";
	private String currentOccupation="";
	private String currentRemarks="";
	
	
	/**
	 * Reads the extras, finishes at once when there is neither a username nor a contact, and
	 * otherwise builds the screen and starts the profile load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			username=extras.getString("username");
			contact=(ContactEntity)extras.getSerializable("contact");
			if(contact!=null){
				// With a contact, its phone replaces any username extra, so the profile fetch and
				// the chat target both use the phone.
				username=contact.phone;
				currentName=contact.title;
				currentPhone=contact.phone;
				currentGroupId=contact.group.id;
				currentGroupName=contact.group.getTitle();
				currentCompany=contact.company;
				currentOccupation=contact.occupation;
				currentRemarks=contact.remarks;
			}
		}
		if(CommonUtil.isBlank(username)&&contact==null){
			finish();
		}else{
			this.setContentView(R.layout.activity_contact_info);
			
			adapter=new UserInfoAdapter();
			
			listView=(ListView)findViewById(R.id.list);
			// The chat button is wired up first and then hidden when the chatroom web app is
			// absent, so it can only be clicked when that app exists.
			View startChat=this.findViewById(R.id.start_chat);
			startChat.setOnClickListener(this);
			
			//如果拥有chatroom应用那么就显示聊天按钮，否则不显示
			if(!AppData.hasWebapp("chatroom")){
				startChat.setVisibility(View.GONE);
			}
			
			// The list is filled only after this task finishes; until then the list has no adapter
			// or header.
			new UserInfoTask(UserInfoTask.TASK_LOAD_INFO).execute(username);
		}
	}
	

	/**
	 * Intercepts back to save edits. Example: the phone is changed to a new value, so currentPhone
	 * no longer equals contact.phone, and an update runs instead of leaving. The group name is not
	 * compared, only the group id.
	 */
	@Override
	public void onBackPressed() {
		if(contact!=null&&
			!(currentGroupId.equals(contact.group.id)==true&&
				currentName.equals(contact.title)==true&&
				currentPhone.equals(contact.phone)==true&&
				currentCompany.equals(contact.company)==true&&
				currentOccupation.equals(contact.occupation)==true&&
				currentRemarks.equals(contact.remarks)==true)){
			
			// The argument order must match the parameter order of updateContact: name, phone,
			// company, occupation, remarks, contact id, group id.
			new UserInfoTask(UserInfoTask.TASK_UPDATE_CONTACT).execute(currentName,currentPhone,currentCompany,currentOccupation,currentRemarks,contact.id,currentGroupId);
		}else{
			super.onBackPressed();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_chat:
			startChat();
			break;

		default:
			break;
		}
	}

	/**
	 * Does nothing when the username is blank; temporary accounts get a dialog instead of a chat
	 * screen.
	 */
	private void startChat(){
		if(!CommonUtil.isBlank(username)){
			if(Account.isTempUser()){
				DialogManager.showTempUserDialog(this);
			}else{
				//聊天
				Bundle extras=new Bundle();
				extras.putString("which_friend", username);
				extras.putString("chat_type", "chat");
				this.openActivity(IMChatActivity.class, extras);
			}
		}
	}

	
	/**
	 * One task class serves two jobs, picked by the code passed to the constructor; the code
	 * decides how doInBackground reads its varargs and how onPostExecute reacts.
	 */
	private class UserInfoTask extends MyLoadingAsyncTask<Object, Void, ResultData>{
		private static final int TASK_LOAD_INFO=100;
		private static final int TASK_UPDATE_CONTACT=200;

		private int task=-1;

		public UserInfoTask(int task){
			super(UserInfoPreviewActivity.this);
			this.task=task;
		}

		/**
		 * An unknown task code leaves data null, which onPostExecute treats as a failure.
		 */
		@Override
		protected ResultData doInBackground(Object... params) {
			ResultData data=null;
			switch(task){
			case TASK_LOAD_INFO:
				data=fetchUserInfo((String) params[0]);
				break;
			case TASK_UPDATE_CONTACT:
				data=updateContact((String)params[0],(String)params[1],(String)params[2],(String)params[3],(String)params[4],(String)params[5],(String)params[6]);
				break;
			}

			return data;
		}

		@Override
		protected void onPostExecute(ResultData data) {
			super.onPostExecute(data);

			// Skips all UI work when the task was cancelled or the activity is closing, so no
			// views are touched after exit.
			if(!isCancelled()&&!UserInfoPreviewActivity.this.isFinishing()){
				if(ResultManager.isOk(data)){
					switch(task){
					case TASK_LOAD_INFO:
						userProfile=(UserProfileEntity)data.getData();

						setupListData();
						break;
					case TASK_UPDATE_CONTACT:
						// The current* fields are reset to the contact values so that the
						// onBackPressed call below finds no differences and really leaves, instead
						// of starting another update.
						currentName=contact.title;
						currentPhone=contact.phone;
						currentGroupId=contact.group.id;
						currentCompany=contact.company;
						currentOccupation=contact.occupation;
						currentRemarks=contact.remarks;
						
						UserInfoPreviewActivity.this.setResult(RESULT_OK);
						UserInfoPreviewActivity.this.onBackPressed();
						break;
					}
				}else{
					switch(task){
					case TASK_LOAD_INFO:
						// Without a contact, every row and the header read userProfile, so on a
						// failed load the list is left empty.
						if(contact!=null){
							setupListData();
						}
						break;
					default:
						// The message is shown only when a result object exists. The fields are
						// still reset so that going back discards the edits and exits.
						if(data!=null)
							ToastUtils.showShort(UserInfoPreviewActivity.this.getApplicationContext(), data.getMessage());
						currentName=contact.title;
						currentPhone=contact.phone;
						currentGroupId=contact.group.id;
						currentCompany=contact.company;
						currentOccupation=contact.occupation;
						currentRemarks=contact.remarks;
						UserInfoPreviewActivity.this.onBackPressed();
						break;
					}
				}
			}
		}

		/**
		 * Builds the row keys in display order. With a contact there are nine: contact_group,
		 * gender, company, occupation, birthday, address, remarks, divider, phone. Without one
		 * there are only gender, birthday and address.
		 */
		private void setupListData(){
			List<String> keys=new ArrayList<String>();
			
			if(contact!=null)
				keys.add("contact_group");
			
			keys.add("gender");
			
			if(contact!=null){
				keys.add("company");
				keys.add("occupation");
			}
			
			keys.add("birthday");
			
			keys.add("address");
			
			if(contact!=null){
				keys.add("remarks");
			}
			
			if(contact!=null){
				keys.add("divider");
				keys.add("phone");
			}
			
			adapter.setDatas(keys);
			UserInfoHeader userInfoHeader=new UserInfoHeader();
			userInfoHeader.bindHeaderViewData();
			
			// The header is added before setAdapter, as older platform versions require for
			// ListView headers. This method runs once per load, so one header is added.
			listView.addHeaderView(userInfoHeader.getHeaderView());
			listView.setAdapter(adapter);
		}

		/**
		 * Fetches the profile with a GET on the username-formatted URL and returns the ResultData
		 * in the form onPostExecute expects.
		 */
		private ResultData fetchUserInfo(String username){
			String urlPattren="https://api.example/iapi/ee/user/profile/%s/";

			String url=String.format(urlPattren, username);
			ResultData data=APIHttp.get(url);

			// On success the raw JSON string in the payload is replaced by the parsed
			// UserProfileEntity that onPostExecute reads; a profile that fails to parse is a failure.
			if(ResultManager.isOk(data)){
				try{
					JSONObject jsonObj=new JSONObject((String) data.getData());
					UserProfileEntity entity=UserProfileEntity.getInstanceFromJson(jsonObj);
					data.setData(entity);
				}catch(Exception e){
					e.printStackTrace();
					data=ResultManager.createFailData("数据错误");
				}
			}

			return data;
		}

		/**
		 * Sends every editable field in one PUT to the URL built from the contact id; the group is
		 * sent by id.
		 */
		private ResultData updateContact(String title, String phone,String company, String occupation,String remarks,String id,String groupId){
			String url=String.format("https://api.example/iapi/contact/%s/", id);

			HashMap<String ,String> values=new HashMap<String ,String>();
			values.put("title", title);
			values.put("phone", phone);
			values.put("group", groupId);
			values.put("company", company);
			values.put("occupation", occupation);
			values.put("remarks", remarks);

			return APIHttp.put(url, values);
		}
	}

	/**
	 * Owns the header view. Its fields are initialised before the constructor body runs, so the
	 * layout is inflated and its child views looked up as soon as the object is created.
	 */
	private class UserInfoHeader implements View.OnClickListener{
		DisplayImageOptions options=null;
		
		/**
		 * The layout is inflated without a parent; ListView gives it layout params when it is
		 * added as a header.
		 */
		View rootView=UserInfoPreviewActivity.this.getLayoutInflater().inflate(R.layout.view_contact_info_header, null);
		ImageView bluredView=(ImageView)rootView.findViewById(R.id.blur_view);
		BlurringView blurringView=(BlurringView)rootView.findViewById(R.id.blurring);
		CircleImageView avatar=(CircleImageView)rootView.findViewById(R.id.avatar);
		TextView nickname=(TextView)rootView.findViewById(R.id.nickname);
		TextView mood=(TextView)rootView.findViewById(R.id.mood);
		
		/**
		 * Only contacts get a clickable nickname, since only contact edits are sent back.
		 */
		public UserInfoHeader() {
			if(contact!=null){
				//聯絡人可以改名
				nickname.setOnClickListener(this);
			}
			
			// Images are cached in memory and on disk, and decoded at a power-of-two sample size
			// to save memory.
			options=new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.build();
		}
		
		/**
		 * Fills the header from currentName for a contact, so a renamed name is shown, or from the
		 * profile otherwise. The mood text is cleared for contacts.
		 */
		public void bindHeaderViewData(){
			String avatarUri=null;
			
			if(contact!=null){
				nickname.setText(currentName);
				mood.setText(null);
				
				avatarUri=contact.head.head100;
			}else{
				nickname.setText(userProfile.first_name);
				mood.setText(userProfile.mood);
				
				avatarUri=userProfile.head.head100;
			}
			
			// A blank avatar URI shows the built-in placeholder without a border. Otherwise the
			// border is set to 3dp white, and the same URI is loaded twice: once into the round
			// avatar and once into the background image used for the blur.
			if(CommonUtil.isBlank(avatarUri)){
				avatar.setBorderWidth(0);
				avatar.setImageResource(R.drawable.ic_account_person_white_bigx);
			}else{
				avatar.setBorderWidth(CommonUtil.dip2px(getApplicationContext(), 3));
				avatar.setBorderColor(Color.WHITE);
				//头像
				ImageLoader.getInstance().displayImage(avatarUri, avatar, options);
				//头像做模糊背景
				ImageLoader.getInstance().displayImage(avatarUri, bluredView, options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					// Once the background bitmap is in place, its placeholder background is
					// cleared and the blurring view is pointed at it and redrawn, so the blur
					// shows the loaded avatar.
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						bluredView.setBackgroundResource(R.color.transparent);
						blurringView.setBlurredView(view);
						blurringView.invalidate();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
			}
		}
		
		public View getHeaderView(){
			return rootView;
		}

		/**
		 * Opens an input dialog prefilled with the current name. Blank input is ignored, and the
		 * new name is only sent when back is pressed.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.nickname:
				DialogManager.showInputDialog(UserInfoPreviewActivity.this, getString(R.string.str_nickname), currentName, new DialogManager.InputDialogOnClickListener() {
					
					@Override
					public void onClick(EditText editText, DialogInterface dialog, int which) {
						String name=editText.getText().toString();
						if(!CommonUtil.isBlank(name)){
							currentName=name;
							nickname.setText(currentName);
						}
					}
				}, null, null);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * Lists contact groups by title and recycles row views; every item id is 0, since items are
	 * looked up by position.
	 */
	private class ChangeContactGroupAdapter extends AbsNormalListAdapter<ContactGroupEntity>{

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if(view==null){
				LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
				view=inflater.inflate(R.layout.row_contact_info_change_contact_group_item, viewGroup, false);
			}

			TextView name=(TextView)view.findViewById(R.id.text);

			name.setText(getItem(position).getTitle());

			return view;
		}
	}

	private ChangeContactGroupAdapter changeContactGroupAdapter=null;
	/**
	 * Shows a dropdown of contact groups next to the tapped row. A new popup and list are built on
	 * each call, but the adapter and its group list are loaded only on the first call and reused
	 * afterwards.
	 */
	private void showChangeGroupPopup(View anchorView){
		final PopupWindow popupWindow=new PopupWindow();

		ListView listView=new ListView(this);
		listView.setVerticalScrollBarEnabled(false);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setSelector(R.color.transparent);

		if(changeContactGroupAdapter==null){
			changeContactGroupAdapter=new ChangeContactGroupAdapter();
			changeContactGroupAdapter.setDatas(ContactManager.getInstance(getApplicationContext()).getContactGroup());
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a group changes only the working id and name, then refreshes the main
				// list so the contact_group row shows the new name.
				ContactGroupEntity contactGroupEntity=changeContactGroupAdapter.getItem(position);
				
				currentGroupId=contactGroupEntity.id;
				currentGroupName=contactGroupEntity.getTitle();
				
				adapter.notifyDataSetChanged();
				
				popupWindow.dismiss();
			}
		});
		listView.setAdapter(changeContactGroupAdapter);

		popupWindow.setContentView(listView);
		popupWindow.setWidth(CommonUtil.dip2px(this, 150));
		// Fewer than four groups fit by wrapping their content; four or more are capped at 192dp
		// and scroll.
		if(changeContactGroupAdapter.getCount()<4)
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		else
			popupWindow.setHeight(CommonUtil.dip2px(this, 192));
		// Focusable, outside-touchable and given a background drawable, so a touch outside the
		// popup dismisses it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_popup_window));
		// The offsets move the popup 8dp left of the anchor and up by the anchor's height plus
		// 8dp. Example: a 48px anchor at density 2 gives a y offset of -(48+16) = -64, so the
		// popup starts 8dp above the anchor's top.
		popupWindow.showAsDropDown(anchorView, -CommonUtil.dip2px(getApplicationContext(), 8), -(anchorView.getHeight()+CommonUtil.dip2px(getApplicationContext(), 8)));
	}

	/**
	 * Caches the child views of a recycled text row so getView need not search for them again.
	 */
	static class ViewHolder{
		TextView title;
		TextView content;
		ImageView arrow;
	}

	static class ViewHolderGender{
		ImageView genderIcon;
		TextView gender;
	}

	/**
	 * Turns each key string into a row of one of three kinds. Clicks on editable rows come back to
	 * this adapter through the tag on the content view.
	 */
	private class UserInfoAdapter extends AbsNormalListAdapter<String> implements View.OnClickListener{
		private static final int TYPE_ITEM=0;
		private static final int TYPE_GENDER_ITEM=1;
		private static final int TYPE_DIVIDER=2;

		/**
		 * Three matches the three type constants, so ListView only hands back recycled views of
		 * the same kind.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The key decides the type: "gender" gives the gender row, "divider" the divider, and
			// any other key a text row.
			return getItem(position).equals("gender")?TYPE_GENDER_ITEM:(getItem(position).equals("divider")?TYPE_DIVIDER:TYPE_ITEM);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int viewType=getItemViewType(position);

			switch(viewType){
			case TYPE_ITEM:
				view=bindItemData(position, view, parent);
				break;
			case TYPE_GENDER_ITEM:
				view=bindGenderItem(position, view, parent);
				break;
			case TYPE_DIVIDER:
				if(view==null){
					LayoutInflater inflater = LayoutInflater.from(parent.getContext());
					view=inflater.inflate(R.layout.row_contact_info_divider_item, parent, false);
				}
				break;
			}

			return view;
		}

		/**
		 * Reuses the holder from a recycled view or creates one, then picks the title and content
		 * for the key.
		 */
		private View bindItemData(int position,View view,ViewGroup parent){
			ViewHolder holder=null;
			if(view==null){
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view=inflater.inflate(R.layout.row_contact_info_item, parent, false);
				holder=new ViewHolder();
				holder.title=(TextView)view.findViewById(R.id.title);
				holder.content=(TextView)view.findViewById(R.id.content);
				holder.arrow=(ImageView)view.findViewById(R.id.arrow_right);

				view.setTag(holder);
			}else{
				holder=(ViewHolder)view.getTag();
			}

			String key=getItem(position);
			int titleResId=0;
			String content="";

			// The arrow and click listener are reset on every bind, because a recycled view may
			// come from an editable row; only editable keys turn them back on.
			holder.arrow.setVisibility(View.INVISIBLE);
			holder.content.setOnClickListener(null);

			if(key.equals("contact_group")){
				titleResId=R.string.str_contact_group;
				content=currentGroupName;
				
				holder.arrow.setVisibility(View.VISIBLE);
				
				holder.content.setTag("contact_group");
				holder.content.setOnClickListener(this);
			}else if(key.equals("birthday")){
				titleResId=R.string.str_birthday;
				if(contact!=null)
					content=contact.birthday;
				else
					content=userProfile.birthday;
			}else if(key.equals("address")){
				titleResId=R.string.str_address;
				// Address is shown as province and city joined by one space.
				if(contact!=null)
					content=contact.prov+" "+contact.city;
				else
					content=userProfile.prov+" "+userProfile.city;
			}else if(key.equals("phone")){
				titleResId=R.string.str_phone;
				content=currentPhone;
				
				holder.arrow.setVisibility(View.VISIBLE);
				
				holder.content.setTag("phone");
				holder.content.setOnClickListener(this);
			}else if(key.equals("company")){
				titleResId=R.string.str_company;
				content=currentCompany;
				
				holder.arrow.setVisibility(View.VISIBLE);
				
				holder.content.setTag("company");
				holder.content.setOnClickListener(this);
			}else if(key.equals("occupation")){
				titleResId=R.string.str_occupation;
				content=currentOccupation;
				
				holder.arrow.setVisibility(View.VISIBLE);
				
				holder.content.setTag("occupation");
				holder.content.setOnClickListener(this);
			}else if(key.equals("remarks")){
				titleResId=R.string.str_remarks;
				content=currentRemarks;
				
				holder.arrow.setVisibility(View.VISIBLE);
				
				holder.content.setTag("remarks");
				holder.content.setOnClickListener(this);
			}

			// The title is set from the resource id chosen for the key, and the content from the
			// matching value.
			holder.title.setText(titleResId);
			holder.content.setText(content);

			return view;
		}

		/**
		 * Gender is read from the contact or the profile; the string "true" shows male, and any
		 * other value shows female.
		 */
		private View bindGenderItem(int position,View view,ViewGroup parent){
			ViewHolderGender holder=null;
			if(view==null){
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				view=inflater.inflate(R.layout.row_contact_info_gender_item, parent, false);
				holder=new ViewHolderGender();
				holder.gender=(TextView)view.findViewById(R.id.gender_text);
				holder.genderIcon=(ImageView)view.findViewById(R.id.gender_icon);

				view.setTag(holder);
			}else{
				holder=(ViewHolderGender)view.getTag();
			}

			String gender=null;
			if(contact!=null)
				gender=contact.gender;
			else
				gender=userProfile.gender;
			if(gender.equals("true")){
				holder.gender.setText(R.string.str_male);
				holder.genderIcon.setImageResource(R.drawable.ic_gender_male);
			}else{
				holder.gender.setText(R.string.str_female);
				holder.genderIcon.setImageResource(R.drawable.ic_gender_female);
			}

			return view;
		}

		/**
		 * Dispatches on the tag that bindItemData put on the content view. The group row opens the
		 * popup, and the other tags open input dialogs prefilled with the current value.
		 */
		@Override
		public void onClick(View v) {
			String tag=(String)v.getTag();
			if(tag.equals("contact_group")){
				showChangeGroupPopup(v);
			}else if(tag.equals("phone")){
				DialogManager.showInputDialog(UserInfoPreviewActivity.this, getString(R.string.str_phone), currentPhone, new DialogManager.InputDialogOnClickListener() {
					
					@Override
					public void onClick(EditText editText, DialogInterface dialog, int which) {
						String phone=editText.getText().toString();
						// Blank input leaves the value unchanged; otherwise the working copy is
						// updated and the list redrawn, and the value is saved only on back.
						if(!CommonUtil.isBlank(phone)){
							currentPhone=phone;
							notifyDataSetChanged();
						}
					}
				}, null, null);
			}else if(tag.equals("company")){
				DialogManager.showInputDialog(UserInfoPreviewActivity.this, getString(R.string.str_company), currentCompany, new DialogManager.InputDialogOnClickListener() {
					
					@Override
					public void onClick(EditText editText, DialogInterface dialog, int which) {
						String company=editText.getText().toString();
						if(!CommonUtil.isBlank(company)){
							currentCompany=company;
							notifyDataSetChanged();
						}
					}
				}, null, null);
			}else if(tag.equals("occupation")){
				DialogManager.showInputDialog(UserInfoPreviewActivity.this, getString(R.string.str_occupation), currentOccupation, new DialogManager.InputDialogOnClickListener() {
					
					@Override
					public void onClick(EditText editText, DialogInterface dialog, int which) {
						String occupation=editText.getText().toString();
						if(!CommonUtil.isBlank(occupation)){
							currentOccupation=occupation;
							notifyDataSetChanged();
						}
					}
				}, null, null);
			}else if(tag.equals("remarks")){
				DialogManager.showInputDialog(UserInfoPreviewActivity.this, getString(R.string.str_remarks), currentRemarks, new DialogManager.InputDialogOnClickListener() {
					
					@Override
					public void onClick(EditText editText, DialogInterface dialog, int which) {
						String remarks=editText.getText().toString();
						if(!CommonUtil.isBlank(remarks)){
							currentRemarks=remarks;
							notifyDataSetChanged();
						}
					}
				}, null, null);
			}
		}
	}
}
