/*
 * Lays out a page description as a scrolling page of absolutely placed frames, each sized in
 * square cells whose pixel width is the screen width divided by the page's column count. Frames
 * are created up front, but their content is built lazily: buildDetailView fills frames that have
 * scrolled into view and empties those that have left it, running once after setPageEntity and
 * again on every scroll. Grids holding a LeafContent control fetch publication data in the
 * background, cache the response per leaf id and show it as a vertical list of Module2 rows.
 * Clicks on entities with a non-negative actionId reach the listener, and horizontal drags are
 * left to child pagers. The container is only looked up in the first onLayout, so setPageEntity
 * needs that layout pass to have run.
 */
package com.melvalor.appbuild.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.LeafEntity;
import com.melvalor.appbuild.model.PubEntity;
import com.melvalor.appbuild.model.custompage.AbsBaseCustomEntity;
import com.melvalor.appbuild.model.custompage.BannerEntity;
import com.melvalor.appbuild.model.custompage.BannerItemEntity;
import com.melvalor.appbuild.model.custompage.GridEntity;
import com.melvalor.appbuild.model.custompage.LeafContentEntity;
import com.melvalor.appbuild.model.custompage.Module2Entity;
import com.melvalor.appbuild.model.custompage.ModuleEntity;
import com.melvalor.appbuild.model.custompage.PageEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * One instance acts as click listener for every item view; the entity to report travels in the
 * clicked view's tag.
 */
public class CustomPageScrollView extends ScrollView implements View.OnClickListener {
	/**
	 * While null, onClick does nothing.
	 */
	private OnItemClickListener onItemClickListener = null;
	
	/**
	 * Null until the first onLayout finds the AbsoluteLayout with id abs_container among the
	 * children.
	 */
	private AbsoluteLayout container = null;
	/**
	 * One frame per top-level control, in page.controls order; buildDetailView walks this list to
	 * decide what to fill or empty.
	 */
	private List<FrameLayout> itemContainers = new ArrayList<FrameLayout>();
	private PageEntity page = null;
	private DisplayImageOptions itemBgOptions = null;
	/**
	 * Keeps the container lookup in onLayout to the first layout pass only.
	 */
	private boolean loadOnce = false;
	
	public CustomPageScrollView(Context context) {
		super(context);
		init();
	}
	
    public CustomPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public CustomPageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    public void setOnItemClickListener(OnItemClickListener l) {
    	this.onItemClickListener = l;
    }
    
    /* 1个基准小方块的宽度 */
    private float standardSquare = 0f;
    
    /**
     * The options are shared by all image loads here: memory and disk caching, a 600 ms fade-in,
     * power-of-two downsampling and RGB_565 bitmaps.
     */
    private void init() {
    	itemBgOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new FadeInBitmapDisplayer(600))
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
	/**
	 * A null page is ignored and the current page stays. Frames are built at once; filling them is
	 * posted to a later UI-thread message so the new frames can be laid out before their
	 * visibility is checked.
	 */
	public void setPageEntity(PageEntity page) {
		if (page != null) {
			this.page = page;
			
			buildFrameBaseView();
			
			post(new Runnable() {
				@Override
				public void run() {
					// 为了功能生效，初始化调用一次
					buildDetailView();
				}
			});
		}
	}
	
	/* 注：这里父级item宽度要大于子view的宽度，否则子view会超出父item显示 */
	private void buildFrameBaseView() {
		// Both the children and the list are cleared so that setting a new page starts from empty
		// and the two stay in step.
		container.removeAllViews();
		itemContainers.clear();
		
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		// With a 1080 px wide screen and page.column 4, one cell is 270 px.
		standardSquare = screenWidth / page.column;
		LogUtil.i("standardSquare", standardSquare + "");
		
		// Color.parseColor throws IllegalArgumentException when the string is not a color it
		// understands.
		setBackgroundColor(Color.parseColor(page.getBgColor()));
		
		for (AbsBaseCustomEntity item : page.controls) {
			FrameLayout itemContainer = makeItemContainer(item);
			// Both tags are keyed by string resource ids; the flag starts false so the first
			// buildDetailView fills every frame already on screen.
			itemContainer.setTag(R.string.custom_page_item, item);
			itemContainer.setTag(R.string.custom_page_item_view_visible, false);
			itemContainers.add(itemContainer);
			container.addView(itemContainer);
		}
	}
	
	/**
	 * Acts only on changes: a frame that has become visible gets its content built once, a frame
	 * that has left the viewport loses all its children, and frames whose visibility is unchanged
	 * are left alone, so frequent scroll calls cost little when nothing crosses the edge.
	 */
	private void buildDetailView() {
		for (FrameLayout v : itemContainers) {
			AbsBaseCustomEntity item;
			boolean lastIsVisible = (Boolean) v.getTag(R.string.custom_page_item_view_visible);
			
			item = (AbsBaseCustomEntity) v.getTag(R.string.custom_page_item);
			
			if (isChildVisible(v) && !lastIsVisible) {
				v.setTag(R.string.custom_page_item_view_visible, true);
				// Null for leaf grids, whose content the background task adds later, and for types
				// that have no view of their own.
				View rootItem = makeRootView(v, item);
				if (rootItem != null) {
					v.addView(rootItem);
				}
			}
			
			if (!isChildVisible(v) && lastIsVisible) {
				v.setTag(R.string.custom_page_item_view_visible, false);
				// Content scrolled away is dropped; when a leaf grid returns, a new task starts
				// but the cached response spares another fetch.
				v.removeAllViews();
			}
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Every scroll step re-checks which frames are in view.
		buildDetailView();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (!loadOnce) {
			loadOnce = true;
			container = (AbsoluteLayout) findViewById(R.id.abs_container);
		}
	}
	
	/**
	 * getLocalVisibleRect overwrites the rect and returns true when some part of the child is not
	 * clipped by its ancestors, meaning it lies at least partly inside the scroll viewport; a null
	 * child counts as not visible.
	 */
	public boolean isChildVisible(View child) {
		boolean visible;
		
		if (child == null) {
			visible = false;
		} else {
			Rect scrollBounds = new Rect();
			getHitRect(scrollBounds);
			visible = child.getLocalVisibleRect(scrollBounds);
		}
		
		return visible;
	}
	
	/**
	 * The constructor keeps the first LeafContent control of the grid and its leaf; doInBackground
	 * returns the fetched or cached JSON string, and onPostExecute turns it into rows inside the
	 * given frame.
	 */
	private class BuildLeafContentTask extends AsyncTask<Void, Void, ResultData> {
		private FrameLayout itemContainer = null;
		private GridEntity grid = null;
		private LeafContentEntity leafContent = null;
		private LeafEntity leaf = null;
		
		public BuildLeafContentTask(FrameLayout container, GridEntity grid) {
			itemContainer = container;
			this.grid = grid;
			for (AbsBaseCustomEntity control : grid.controls) {
				if (control.type.equals("LeafContent")) {
					leafContent = (LeafContentEntity) control;
					break;
				}
			}
			leaf = leafContent.leaf;
		}

		@Override
		protected ResultData doInBackground(Void... params) {
			// Stays null when there is no leaf or no context.
			ResultData data = null;
			if (leaf != null) {
				if (getContext() != null) {
					// The response is kept by leaf id in a field of the outer view and reused by
					// later tasks for the same leaf, so scrolling a leaf grid away and back does
					// not fetch again.
					if (CommonUtil.isBlank(leafContentData.get(leaf.id))) {
						int filterId = 0;
						// At most this many entries are asked for in one request.
						int maxDataCountInOnce = 20;
						String url = String.format("https://iapi.example/iapi/app/%s/publication/%s/%s/%s/%s/", leaf.id, "0", maxDataCountInOnce, "0", "" + filterId);
						
						data = APIHttp.get(url);
						// Only successful responses are cached, so a failed fetch is retried the
						// next time the frame comes into view.
						if (ResultManager.isOk(data)) {
							leafContentData.put(leaf.id, (String) data.getData());
						}
					} else {
						// A cache hit is wrapped as a success result so onPostExecute handles both
						// paths alike.
						data = ResultManager.createSuccessData(leafContentData.get(leaf.id));
					}
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(ResultData data) {
			if (getContext() != null) {
				if (ResultManager.isOk(data)) {
					try {
						// Parse failures are caught below and leave the frame as it was.
						JSONArray array = new JSONArray((String) data.getData());
						// An empty array also leaves the frame unchanged, with its original
						// height.
						if (array != null && array.length() > 0) {
							List<PubEntity> pubs = new ArrayList<PubEntity>();
							for (int i=0; i<array.length(); i++) {
								PubEntity pub = PubEntity.getInstanceFromJson(array.optJSONObject(i));
								pubs.add(pub);
							}
							
							// Each row is 86 dp converted by dip2px plus one pixel; if the
							// conversion gives 258 px, a 20-entry response makes the frame 20 ×
							// 259 = 5180 px tall.
							int itemHeight = CommonUtil.dip2px(getContext(), 86) + 1;

							AbsoluteLayout.LayoutParams containerParams = (AbsoluteLayout.LayoutParams) itemContainer.getLayoutParams();
							// The frame's height is replaced so the whole list fits, instead of
							// the cell-based height the grid was given.
							containerParams.height = pubs.size() * itemHeight;
							containerParams.width = LayoutParams.MATCH_PARENT;
							itemContainer.setLayoutParams(containerParams);
							
							// Grid
							AbsoluteLayout itemRootView = (AbsoluteLayout) createItemRootView(grid, null, R.layout.view_custom_page_grid);
							
							LinearLayout linearLayout = new LinearLayout(getContext());
							linearLayout.setOrientation(LinearLayout.VERTICAL);
							AbsoluteLayout.LayoutParams linearParams = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0);
							linearLayout.setLayoutParams(linearParams);
							
							for (PubEntity pub : pubs) {
								// Each publication is turned into a Module2 entity so it uses the
								// same row layout as static Module2 controls.
								View itemView = makeModule2Item(convertPubToModule2(pub));
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);
								itemView.setLayoutParams(params);
								linearLayout.addView(itemView);
							}
							
							itemRootView.addView(linearLayout);
							// An earlier task of this container may have filled it already.
							itemContainer.removeAllViews();
							itemContainer.addView(itemRootView);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * The leaf's content type decides the kind: a systitle containing "dianshang" gives kind
		 * "ds" with the article's desc as price and its source as descr, anything else gives kind
		 * "zx" with desc as descr. Each row reports "open_pub" with the pub id when clicked; a
		 * null pub yields null.
		 */
		private Module2Entity convertPubToModule2(PubEntity pub) {
			Module2Entity module2 = null;
			if (pub != null) {
				module2 = new Module2Entity();
				
				String cType = leaf.c_type.systitle;
				
				module2.type = "Module2";
				if (cType.contains("dianshang")) { // 购物
					module2.kind = "ds";
					
					module2.price = pub.article.desc;
					module2.descr = pub.article.source;
				} else { // 资讯
					module2.kind = "zx";
					
					module2.descr = pub.article.desc;
				}
				module2.text = pub.article.title;
				module2.thumbnail = pub.article.getThumbnail();
				module2.actionClick = "open_pub";
				module2.actionValue = pub.pubId;
				module2.actionId = 0;
			}
			return module2;
		}
	}
	
	/**
	 * Responses keyed by leaf id, kept for the life of this view and shared by all leaf tasks.
	 */
	private Map<String, String> leafContentData = new HashMap<String, String>();
	
	/**
	 * Picks the builder by the type string; types drawn elsewhere, unknown types and leaf grids
	 * return null. A grid holding a LeafContent control starts a task that fills this same frame
	 * later instead of building a static grid.
	 */
	private View makeRootView(FrameLayout itemContainer, AbsBaseCustomEntity item) {
		View itemRootView = null;
		String type = item.type;
		
		if (type.equals("Banner")) {
			itemRootView = makeBanner((BannerEntity) item);
		} else if (type.equals("BannerItem")) {
			// 只存在单一view中，不在此处生成
		} else if (type.equals("Grid")) {
			boolean hasLeafContent = false;
			for (AbsBaseCustomEntity control : item.controls) {
				if (control.type.equals("LeafContent")) {
					hasLeafContent = true;
					new BuildLeafContentTask(itemContainer, (GridEntity) item).execute();
					break;
				}
			}
			if (!hasLeafContent) {
				itemRootView = makeGrid((GridEntity) item);
			}
		} else if (type.equals("LeafContent")) {
			// 无需生成UI，在grid中设置约束Item完成
		} else if (type.equals("Module")) {
			itemRootView = makeModuleItem((ModuleEntity) item);
		} else if (type.equals("Module2")) {
			itemRootView = makeModule2Item((Module2Entity) item);
		} else if (type.equals("Page")) {
		}
		
		return itemRootView;
	}
	
	/**
	 * The title shows only when text is non-blank, with its size in sp and its placement from
	 * titleLayoutGravity. The icon's size is in cells: iconWidth 0.5 with 270 px cells gives 135
	 * px.
	 */
	private View makeModuleItem(ModuleEntity module) {
		View rootView;
		
		rootView = createItemRootView(module, null, R.layout.view_custom_page_module);
		
		TextView title = (TextView) rootView.findViewById(R.id.title);
		if (!CommonUtil.isBlank(module.text)) {
			title.setVisibility(View.VISIBLE);
			title.setText(module.text);
			title.setTextColor(Color.parseColor(module.fontColor));
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, module.fontSize);
			
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
					android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
					module.titleLayoutGravity);
			title.setLayoutParams(params);
		} else {
			title.setVisibility(View.GONE);
		}
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
		String iconUrl = module.iconUrl;
		if (!CommonUtil.isBlank(iconUrl)) {
			icon.setVisibility(View.VISIBLE);
			int w = (int) (module.iconWidth * standardSquare);
			int h = (int) (module.iconHeight * standardSquare);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, module.iconLayoutGravity);
			icon.setLayoutParams(params);
			
			ImageLoader.getInstance().displayImage(iconUrl, icon, itemBgOptions);
		} else {
			icon.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	/**
	 * A blank thumbnail is shrunk to 1 px wide rather than hidden.
	 */
	private View makeModule2Item(Module2Entity module2) {
		View rootView;
		
		rootView = createItemRootView(module2, null, R.layout.view_custom_page_module2);
		
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText(module2.text);
		
		ImageView thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
		if (CommonUtil.isBlank(module2.thumbnail)) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
			params.width = 1;
			thumbnail.setLayoutParams(params);
		} else {
			ImageLoader.getInstance().displayImage(module2.thumbnail, thumbnail, itemBgOptions);
		}
		
		TextView descr = (TextView) rootView.findViewById(R.id.descr);
		
		TextView price = (TextView) rootView.findViewById(R.id.price);
		TextView prePrice = (TextView) rootView.findViewById(R.id.pre_price);
		// Only the strike-through flag is set here; it is cleared below when there is no price.
		prePrice.getPaint().setFlags(prePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		View priceContainer = rootView.findViewById(R.id.price_container);
		
		// 为了不影响使用价格栏做适配处理
		if (module2.kind.equals("ds")) {
			descr.setVisibility(View.GONE);
			priceContainer.setVisibility(View.VISIBLE);
			
			if (CommonUtil.isBlank(module2.price)) {
				price.setVisibility(View.GONE);
				prePrice.getPaint().setFlags(prePrice.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				price.setVisibility(View.VISIBLE);
			}

			if (CommonUtil.isBlank(module2.descr)) {
				prePrice.setVisibility(View.GONE);
			} else {
				prePrice.setVisibility(View.VISIBLE);
			}
		} else if (module2.kind.equals("zx")) {
			descr.setVisibility(View.VISIBLE);
			priceContainer.setVisibility(View.GONE);
		}
		descr.setText(module2.descr);
		// Texts are set whatever is visible; a price of "99" shows as "99元".
		price.setText(module2.price + "元");
		prePrice.setText(module2.descr + "元");
		
		return rootView;
	}
	
	/**
	 * Each call builds a new auto-scrolling pager using the banner's interval and binds a circle
	 * indicator to it; a frame leaving view drops it and a return builds it again.
	 */
	private View makeBanner(final BannerEntity banner) {
		View rootView;
		
		rootView = createItemRootView(banner, null, R.layout.view_custom_page_banner);
		
		BannerAdapter bannerAdapter = new BannerAdapter();
		bannerAdapter.setBannerEntity(banner);
		
		AutoScrollViewPager viewPager = (AutoScrollViewPager) rootView.findViewById(R.id.header_vp);
		viewPager.setAdapter(bannerAdapter);
		viewPager.setInterval(banner.getInterval());
		viewPager.startAutoScroll(banner.getInterval());
		viewPager.setBorderAnimation(false);
		
		CirclePageIndicator circlePageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.circle_vpi);
		circlePageIndicator.setViewPager(viewPager);
		
		return rootView;
	}
	
	/**
	 * Recycles page views through a holder stored in the view's tag.
	 */
	private class BannerAdapter extends RecyclingPagerAdapter {
		private BannerEntity bannerEntity = null;
		
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			BannerViewHolder holder;
			
			if (convertView == null) {
				holder = new BannerViewHolder();
				
				convertView = View.inflate(getContext(), R.layout.view_custom_page_banner_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				
				convertView.setTag(holder);
			} else {
				holder = (BannerViewHolder) convertView.getTag();
			}
			
			BannerItemEntity bannerItem = bannerEntity.banners.get(position);
			
			ImageLoader.getInstance().displayImage(bannerItem.bgImgUrl, holder.img, itemBgOptions);
			
			holder.title.setText(bannerItem.descr);
			
			if (bannerItem.actionId >= 0) {
				holder.img.setTag(bannerItem);
				// Clicks report the banner item carried in the image's tag.
				holder.img.setOnClickListener(CustomPageScrollView.this);
			} else {
				// A recycled view may still carry a listener from an earlier item, so it is
				// cleared for items with a negative actionId.
				holder.img.setOnClickListener(null);
			}
			
			return convertView;
		}
		
		public void setBannerEntity(BannerEntity banner) {
			bannerEntity = banner;
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Needs setBannerEntity first; makeBanner calls it before setAdapter.
			return bannerEntity.banners.size();
		}
		
	}
	
	static class BannerViewHolder {
		ImageView img;
		
		TextView title;
	}
	
	/**
	 * Splits the grid's pixel size into equal cells: posWidth 4 with 270 px cells and 3 columns
	 * gives 1080 / 3 = 360 px per column, truncated by integer division. Nested grids are not
	 * built, and every control still gets a positioned frame even when it has no view.
	 */
	private View makeGrid(GridEntity grid) {
		View rootView;
		
		rootView = createItemRootView(grid, null, R.layout.view_custom_page_grid);
		
		AbsoluteLayout absoluteLayout = (AbsoluteLayout) rootView;

		int xBase = (int) (grid.posWidth * standardSquare) / grid.columns;
		int yBase = (int) (grid.posHeight * standardSquare) / grid.rows;
		
		for (AbsBaseCustomEntity item : grid.controls) {
			String type = item.type;
			View itemRootView = null;
			
			if (type.equals("Banner")) {
				itemRootView = makeBanner((BannerEntity) item);
			} else if (type.equals("BannerItem")) {
				// 只存在单一view中，不在此处生成
			} else if (type.equals("Grid")) {
				// 嵌套限制，置空
			} else if (type.equals("LeafContent")) {
				// 无需生成UI，在grid中设置约束Item完成
			} else if (type.equals("Module")) {
				itemRootView = makeModuleItem((ModuleEntity) item);
			} else if (type.equals("Module2")) {
				itemRootView = makeModule2Item((Module2Entity) item);
			} else if (type.equals("Page")) {
			}
			
			FrameLayout itemContainer = makeGridItemContainer(item, xBase, yBase);
			
			if (itemRootView != null) {
				itemContainer.addView(itemRootView);
			}
			
			absoluteLayout.addView(itemContainer);
		}
		
		return rootView;
	}
	
	/**
	 * Positions and sizes are cell counts times standardSquare, truncated to int: posLeft 2 with
	 * 270 px cells places the frame at x = 540.
	 */
	private FrameLayout makeItemContainer(AbsBaseCustomEntity item) {
		FrameLayout itemContainer = new FrameLayout(getContext());
		
		int width = (int) (item.posWidth * standardSquare);
		int height = (int) (item.posHeight * standardSquare);
		int x = (int) (item.posLeft * standardSquare);
		int y = (int) (item.posTop * standardSquare);
		int pL = (int) (item.pLeft * standardSquare);
		int pT = (int) (item.pTop * standardSquare);
		int pR = (int) (item.pRight * standardSquare);
		int pB = (int) (item.pBottom * standardSquare);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
		itemContainer.setLayoutParams(params);
		
		itemContainer.setPadding(pL, pT, pR, pB);
		
		return  itemContainer;
	}
	
	/**
	 * Size and position come from the grid's row and column indices and spans times the grid's
	 * cell size, while padding still uses page cells.
	 */
	private FrameLayout makeGridItemContainer(AbsBaseCustomEntity item, int xBase, int yBase) {
		FrameLayout itemContainer = new FrameLayout(getContext());
		
		int width = item.gridColumnSpan * xBase;
		int height = item.gridRowSpan * yBase;
		int x = item.gridColumn * xBase;
		int y = item.gridRow * yBase;
		int pL = (int) (item.pLeft * standardSquare);
		int pT = (int) (item.pTop * standardSquare);
		int pR = (int) (item.pRight * standardSquare);
		int pB = (int) (item.pBottom * standardSquare);
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
		itemContainer.setLayoutParams(params);
		
		itemContainer.setPadding(pL, pT, pR, pB);
		
		return  itemContainer;
	}
	
	/**
	 * With a null parent the inflated layout root is returned unattached. Entities with a
	 * non-negative actionId carry themselves in the root's tag and use this view as click
	 * listener.
	 */
	private View createItemRootView(AbsBaseCustomEntity item, ViewGroup parentView, int layout) {
		View rootView = inflate(getContext(), layout, parentView);
		rootView.setBackgroundColor(Color.parseColor(item.getBgColor()));
		String url = item.bgImgUrl;
		ImageView imageView = (ImageView) rootView.findViewById(R.id.bg_img);
		if (imageView != null) {
			if (!CommonUtil.isBlank(url)) {
				imageView.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(url, imageView, itemBgOptions);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
		
		if (item.actionId >= 0) {
			rootView.setTag(item);
			rootView.setOnClickListener(this);
		}
		
		return rootView;
	}
	
	public interface OnItemClickListener {
		void onItemClicked(AbsBaseCustomEntity item);
	}
	
	
	private float yDistance;
	private float xDistance;
	private float lastX;
	private float lastY;

	/**
	 * Reports whatever entity the clicked view carries as its tag.
	 */
	@Override
	public void onClick(View v) {
		if (onItemClickListener != null) {
			AbsBaseCustomEntity absBaseCustomEntity = (AbsBaseCustomEntity) v.getTag();
			onItemClickListener.onItemClicked(absBaseCustomEntity);
		}
	}
	
	/**
	 * Movement is summed in absolute steps since the last down event; once horizontal travel
	 * exceeds vertical, the gesture is left to the child. Moves of (10, 2) and (8, 3) total 18
	 * against 5, so a banner keeps the swipe; otherwise ScrollView decides.
	 */
	@Override 
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN: 
	        // Each new gesture starts its totals from zero at the touch point.
	        xDistance = yDistance = 0f; 
	        lastX = ev.getX(); 
	        lastY = ev.getY(); 
	        break; 
	    case MotionEvent.ACTION_MOVE: 
	        final float curX = ev.getX(); 
	        final float curY = ev.getY(); 
	 
	        xDistance += Math.abs(curX - lastX); 
	        yDistance += Math.abs(curY - lastY); 
	        lastX = curX; 
	        lastY = curY;
	 
	        // 横向滑动时不拦截，交给子view处理
	        if(xDistance > yDistance){ 
	            return false; 
	        } 
	    } 
	 
	    return super.onInterceptTouchEvent(ev); 
	} 
}
