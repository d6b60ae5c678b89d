/*
 * Base class for menu fragments: it collects the entries to show into items and forwards taps to a
 * registered listener. Before the view is built, initData pulls limbs, independent web apps and
 * the home entry from AppData. When the diyfuncbar web app is present, it rebuilds the list in the
 * order of the custom bars and applies their titles and icons. Subclasses read items after calling
 * super.onCreateView and report clicks through onDrawerMenuItemClickListener.
 */
package com.melvalor.appbuild.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.model.AppEntity;
import com.melvalor.appbuild.model.CustomBarEntity;
import com.melvalor.appbuild.model.HomeEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.SideBarEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单基类：整理菜单项并回调点击
 */
public abstract class AbsMenuFragment extends BaseFragment {

	/**
	 * Mixed list of LimbEntity, WebAppEntity, HomeEntity and CustomBarEntity objects; consumers
	 * tell them apart with instanceof.
	 */
	protected List<Object> items = new ArrayList<Object>();
	protected OnDrawerMenuItemClickListener onDrawerMenuItemClickListener = null;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before super, so items is already filled when a subclass's onCreateView reads it.
		initData();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void setOnDrawerMenuItemClickListener(final OnDrawerMenuItemClickListener action) {
		// A null action is ignored and the earlier listener stays in place.
		if (action != null) {
			onDrawerMenuItemClickListener = action;
		}
	}

	public interface OnDrawerMenuItemClickListener {
		public void onDrawerMenuItemClicked(final Object item, final int position);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		AppEntity app = AppData.getApp();
		SideBarEntity sideBarEntity = app.sideBar;
		// Limbs are listed only when the sidebar does not hide them and showShop is off.
		if (!sideBarEntity.isHideLimb) {
			List<LimbEntity> limbEntities = AppData.getLimbs();
			if(!app.showShop){
				items.addAll(limbEntities);
			}
		}

		List<WebAppEntity> webAppEntities = AppData.getWebAppListByType(AppData.WEBAPP_INDEPENDENT);
		items.addAll(webAppEntities);
		// A shopstore web app moves to the front; a home entry added next goes ahead of it.
		for (WebAppEntity w : webAppEntities) {
			if (w.systitle.equals("shopstore")) {
				items.remove(w);
				items.add(0, w);
				break;
			}
		}
		HomeEntity h = app.home;
		if(!h.kind.equals("limb")){
			items.add(0, h);
		}

		// Example: with items [home, shop, A, B] and custom bars webapp B, home, then another type
		// X, the result is [home, B, X]; the order follows the bars and unmatched entries drop
		// out.
		if (AppData.hasWebapp("diyfuncbar")) {
			List<Object> reBuildItems = new ArrayList<Object>();
			List<CustomBarEntity> customItems = AppData.getCustomBars();
			// Without custom bars the method returns early and the list built above stays.
			if(customItems==null) return;

			for(CustomBarEntity custom:customItems){
				String type = custom.type;

				if(type.equals("limb")){
					// Limbs are matched only among entries already in items, so a limb left out
					// above cannot return here.
					for(Object obj : items){
						if(obj instanceof LimbEntity){
							String id = ((LimbEntity) obj).id;
							if(id.equals(custom.value)){
								((LimbEntity) obj).title = custom.title;
								if(!CommonUtil.isBlank(custom.icon.selectedUrl)){
									((LimbEntity) obj).icon = custom.icon;
								}
								reBuildItems.add(obj);
								break;
							}
						}
					}
				}else if(type.equals("webapp")){
					boolean isFound = false;
					for(Object obj : items){
						if(obj instanceof WebAppEntity){
							String id = ((WebAppEntity) obj).id;
							if(id.equals(custom.value)){
								((WebAppEntity) obj).title = custom.title;
								if(!CommonUtil.isBlank(custom.icon.selectedUrl)){
									((WebAppEntity) obj).icon = custom.icon;
								}
								reBuildItems.add(obj);
								isFound = true;
								break;
							}
						}
					}
					//判断是否找到数据
					if(!isFound){
						WebAppEntity wae = AppData.getWebAppById(custom.value);
						if(wae !=null){
							wae.title = custom.title;
							if(!CommonUtil.isBlank(custom.icon.selectedUrl)){
								wae.icon = custom.icon;
							}
							reBuildItems.add(wae);
						}
					}
				}else if(type.equals("home")){
					HomeEntity home = app.home;
					if(!CommonUtil.isBlank(custom.icon.selectedUrl)){
						home.icon = custom.icon;
					}
					if(!CommonUtil.isBlank(custom.title)){
						home.title = custom.title;
					}
					if(!home.kind.equals("limb")){
						// Home always goes first among the rebuilt entries, wherever it sits among
						// the bars.
						reBuildItems.add(0, home);
					}
				}else{
					// Bars of any other type are shown as the CustomBarEntity itself.
					reBuildItems.add(custom);
				}
			}
			items.clear();
			items.addAll(reBuildItems);
		}
	}
}
