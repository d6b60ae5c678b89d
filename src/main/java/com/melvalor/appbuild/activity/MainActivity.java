package com.melvalor.appbuild.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.complex.CarouselPageAdapter;
import com.melvalor.appbuild.adapter.complex.ComplexItemAdapter;
import com.melvalor.appbuild.fragment.AbsMenuFragment;
import com.melvalor.appbuild.fragment.BottomMenuFragment;
import com.melvalor.appbuild.fragment.CustomPageFragment;
import com.melvalor.appbuild.fragment.DrawerMenuFragment;
import com.melvalor.appbuild.fragment.LimbFragment;
import com.melvalor.appbuild.fragment.ShopListFragment;
import com.melvalor.appbuild.fragment.WebAppFragment;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.OpenContentHelper;
import com.melvalor.appbuild.manager.PermissionManager;
import com.melvalor.appbuild.model.AppEntity;
import com.melvalor.appbuild.model.CarouselEntity;
import com.melvalor.appbuild.model.CarouselItemEntity;
import com.melvalor.appbuild.model.CustomBarEntity;
import com.melvalor.appbuild.model.HomeEntity;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.SideBarEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.melvalor.appbuild.service.MainService;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：按侧边栏类型显示底部菜单或左侧抽屉菜单，内容区显示选中的菜单项
 * （首页、频道、网络应用、自定义导航项）。启动后台服务MainService。
 */
public class MainActivity extends BaseActivity implements AbsMenuFragment.OnDrawerMenuItemClickListener,
		LimbFragment.OnLimbLoadListener, ComplexItemAdapter.OnItemClickListener,
		CarouselPageAdapter.OnPageItemClickListener {

	private DrawerLayout drawerLayout = null;
	private DrawerMenuFragment drawerMenuFragment = null;
	private View menu = null;
	private View tagFilter = null;
	/** 首页宫格 */
	private RecyclerView homeGrid = null;
	/** 内容区当前的Fragment，显示首页宫格时为null */
	private Fragment contentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSwipeBackEnable(false);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menu = findViewById(R.id.menu);
		tagFilter = findViewById(R.id.tag_filter);
		homeGrid = (RecyclerView) findViewById(R.id.recycler_view);

		AppEntity app = AppData.getApp();
		String kind = app.sideBar.kind;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (SideBarEntity.BOTTOM.equals(kind)) {
			BottomMenuFragment bottomMenuFragment = new BottomMenuFragment();
			bottomMenuFragment.setOnDrawerMenuItemClickListener(this);
			ft.replace(R.id.bottom_menu, bottomMenuFragment);
			// 完整菜单放在抽屉中，点“更多”时才打开
			drawerMenuFragment = new DrawerMenuFragment();
			ft.replace(R.id.drawer, drawerMenuFragment);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else if (SideBarEntity.BARE.equals(kind)) {
			// 没有菜单，只显示首页
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			showHome(app.home);
		} else {
			drawerMenuFragment = new DrawerMenuFragment();
			drawerMenuFragment.setOnDrawerMenuItemClickListener(this);
			ft.replace(R.id.drawer, drawerMenuFragment);
			ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
					R.string.str_open_menu, R.string.str_close_menu);
			drawerLayout.addDrawerListener(drawerToggle);
			drawerToggle.syncState();
		}
		ft.commit();

		startService(new Intent(this, MainService.class));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_articles:
				openActivity(ArticleListActivity.class);
				break;
			case R.id.action_shares:
				openActivity(ShareListActivity.class);
				break;
			case R.id.action_virtual_pay:
				openActivity(VirtualPayActivity.class);
				break;
			case R.id.action_settings:
				openActivity(SettingsActivity.class);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else if (contentFragment instanceof WebAppFragment) {
			// 网页能后退时先后退，否则关闭
			((WebAppFragment) contentFragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDrawerMenuItemClicked(Object item, int position) {
		if (item instanceof BottomMenuFragment.MoreEntity) {
			// 更多：在抽屉中显示完整菜单
			drawerMenuFragment.setOnDrawerMenuItemClickListener(this);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerLayout.openDrawer(GravityCompat.START);
			return;
		}
		drawerLayout.closeDrawers();
		if (item instanceof HomeEntity) {
			showHome((HomeEntity) item);
		} else if (item instanceof LimbEntity) {
			LimbEntity limb = (LimbEntity) item;
			setTitle(limb.title);
			showLimb(limb.id);
		} else if (item instanceof WebAppEntity) {
			showWebApp((WebAppEntity) item, "{}");
		} else if (item instanceof CustomBarEntity) {
			CustomBarEntity custom = (CustomBarEntity) item;
			if (HomeEntity.CUSTOM_PAGE.equals(custom.type)) {
				setTitle(custom.title);
				showFragment(CustomPageFragment.newInstance(Integer.valueOf(custom.value)));
			} else if (CarouselItemEntity.TYPE_PUB.equals(custom.type)) {
				OpenContentHelper.open(this, OpenContentHelper.TYPE_PUB, custom.value);
			} else if (CarouselItemEntity.TYPE_WEBLINK.equals(custom.type)) {
				OpenContentHelper.openWebLink(this, custom.value);
			}
		}
	}

	@Override
	public void onLimbLoaded(LimbEntity limb) {
		setTitle(limb.title);
	}

	/**
	 * 首页宫格中的叶子
	 */
	@Override
	public void onItemClicked(LeafEntity item) {
		OpenContentHelper.openLeaf(this, item.id);
	}

	/**
	 * 首页轮播图
	 */
	@Override
	public void onPageItemClicked(CarouselItemEntity carousel) {
		if (CarouselItemEntity.TYPE_PUB.equals(carousel.type)) {
			OpenContentHelper.open(this, OpenContentHelper.TYPE_PUB, carousel.value);
		} else if (CarouselItemEntity.TYPE_WEBLINK.equals(carousel.type)) {
			OpenContentHelper.openWebLink(this, carousel.value);
		}
	}

	/**
	 * 按首页类型显示：自定义页面（addr为页面id）、频道（addr为limb id）、
	 * 网络应用（addr为应用id，params为传给应用的数据），其余（win8、stand）为叶子宫格。
	 */
	private void showHome(HomeEntity home) {
		setTitle(home.title);
		if (HomeEntity.CUSTOM_PAGE.equals(home.kind)) {
			showFragment(CustomPageFragment.newInstance(Integer.valueOf(home.addr)));
		} else if (HomeEntity.LIMB.equals(home.kind)) {
			showLimb(home.addr);
		} else if (HomeEntity.WEBAPP.equals(home.kind)) {
			showWebApp(AppData.getWebAppById(home.addr), home.params);
		} else {
			showHomeGrid(home.kind);
		}
	}

	/**
	 * 所有频道的叶子宫格，有desktop轮播图时放在最上方
	 */
	private void showHomeGrid(String kind) {
		if (contentFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
			contentFragment = null;
		}
		homeGrid.setVisibility(View.VISIBLE);

		List<Object> datas = new ArrayList<Object>();
		CarouselEntity carousel = AppData.getCarouselByType(CarouselEntity.TYPE_DESKTOP);
		if (carousel != null && carousel.items.size() != 0) {
			datas.add(carousel);
		}
		List<LimbEntity> limbs = AppData.getLimbs();
		// 同LimbFragment：隐藏的叶子不显示，需申请的除外
		boolean permission = PermissionManager.enablePermission();
		List<String> hideLeafId = permission ? PermissionManager.getHideLeafsId() : null;
		List<String> appliedLeafId = permission ? PermissionManager.getApplyLeafsId() : null;
		if (limbs != null) {
			for (LimbEntity limb : limbs) {
				if (limb.leafs != null) {
					for (LeafEntity leaf : limb.leafs) {
						if (!permission || !hideLeafId.contains(leaf.id) || appliedLeafId.contains(leaf.id)) {
							datas.add(leaf);
						}
					}
				}
			}
		}

		// stand每行3格，win8每行2格；轮播图占一整行
		final int spanCount = HomeEntity.STAND.equals(kind) ? 3 : 2;
		final ComplexItemAdapter adapter = new ComplexItemAdapter(kind);
		GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getItemViewType(position) == ComplexItemAdapter.TYPE_CAROUSEL ? spanCount : 1;
			}
		});
		adapter.setOnItemClickListener(this);
		adapter.setOnPageItemClickListener(this);
		homeGrid.setLayoutManager(layoutManager);
		homeGrid.setAdapter(adapter);
		adapter.setDatas(datas);
	}

	private void showLimb(String limbId) {
		LimbFragment fragment = LimbFragment.newInstance(limbId, "");
		fragment.setMenuView(menu);
		fragment.setTagFilterView(tagFilter);
		fragment.setOnLimbLoadListener(this);
		showFragment(fragment);
	}

	/**
	 * 网页应用显示在内容区；商家列表用ShopListFragment；需要登录的应用和有本地界面的应用
	 * （客服、聊天、群聊、签到、我的商铺）由OpenContentHelper打开新界面。
	 */
	private void showWebApp(WebAppEntity app, String data) {
		if (app == null) return;
		String systitle = app.systitle;
		if (app.isRequireLogin || systitle.equals("customerservice") || systitle.equals("chatroom")
				|| systitle.equals("groupchat") || systitle.equals("signin") || systitle.equals("myshopstore")) {
			OpenContentHelper.openWebApp(this, app.id, data);
		} else if (systitle.equals("shopstore")) {
			setTitle(app.getCustomTitle());
			showFragment(new ShopListFragment());
		} else {
			WebAppFragment fragment = new WebAppFragment();
			Bundle args = new Bundle();
			args.putString("id", app.id);
			args.putString("data", data);
			fragment.setArguments(args);
			showFragment(fragment);
		}
	}

	private void showFragment(Fragment fragment) {
		homeGrid.setVisibility(View.GONE);
		contentFragment = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
	}
}
