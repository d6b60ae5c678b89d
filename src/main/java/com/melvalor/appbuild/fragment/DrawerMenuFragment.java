/*
 * Builds the drawer menu as a single-choice ListView. The rows come from the inherited items list,
 * and an optional filter header is added when a global filter is enabled. After the activity is
 * created, a simulated click on the first real row selects it and notifies the inherited click
 * listener. Each click stores the tapped index, with the header offset removed, in curItemIndex
 * and redraws the list. The adapter then colors that row's title and chooses which icon URL to
 * show. onResume refreshes the header text from the currently selected filter.
 */
package com.melvalor.appbuild.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.appbuild.R;
import com.melvalor.appbuild.activity.FilterActivity;
import com.melvalor.appbuild.manager.AppData;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.model.CustomBarEntity;
import com.melvalor.appbuild.model.FilterEntity;
import com.melvalor.appbuild.model.HomeEntity;
import com.melvalor.appbuild.model.IconEntity;
import com.melvalor.appbuild.model.LimbEntity;
import com.melvalor.appbuild.model.WebAppEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DrawerMenuFragment extends AbsMenuFragment implements AdapterView.OnItemClickListener {

    private ListView listView = null;
    private DrawerItemAdapter drawerItemAdapter = null;
    private View filterHeader = null;
    private TextView filterTitle = null;

    /**
     * Adapter-relative index of the selected row, excluding any header; getView compares it
     * against each row position.
     */
    private int curItemIndex = 0;
    /**
     * When true, unselected web app and home rows show their selected icon; see getView.
     */
    private boolean hasDiyFunBar = false;

    private DisplayImageOptions options = null;
    public DrawerMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Rows share these options. resetViewBeforeLoading stops a reused row from briefly showing
        // the previous row's icon, and RGB_565 with integer sampling keeps icon bitmaps small.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        hasDiyFunBar = AppData.hasWebapp("diyfuncbar");
        View view = inflater.inflate(R.layout.fragment_drawer_menu, container, false);
        drawerItemAdapter = new DrawerItemAdapter();
        listView = (ListView)view.findViewById(R.id.list);
        if (FilterManager.enableGlobalFilter()) {
            // Inflated with no parent, because ListView attaches header views itself.
            filterHeader = getLayoutInflater(getArguments()).inflate(R.layout.view_drawer_filter_header, null);
            filterTitle = (TextView) filterHeader.findViewById(R.id.text);
            filterHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(FilterActivity.class);
                }
            });
            listView.addHeaderView(filterHeader);
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        listView.setAdapter(drawerItemAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posting defers the click until after this callback returns. The list position is 1 when
        // a header occupies position 0, so the first menu item is selected either way.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // A throwaway row view is built only to satisfy performItemClick, and the id is 0,
                // matching getItemId.
                listView.performItemClick(listView.getAdapter().getView(0, null, null),
                        listView.getHeaderViewsCount() > 0 ? 1 : 0, 0L);
            }
        });
    }

    @Override
    public void onResume() {
        // Re-read on every resume, so a choice made in FilterActivity shows up when the user
        // returns.
        if (filterTitle != null) {
            FilterEntity selectedFilter = FilterManager.getSelectedFilter();
            if (selectedFilter != null) {
                filterTitle.setText(selectedFilter.title);
            }
        }
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions from ListView count the header. With a header, a tap at position 3 stores
        // index 2, matching the adapter's own positions.
        curItemIndex = listView.getHeaderViewsCount() > 0 ? position - 1 : position;
        drawerItemAdapter.notifyDataSetChanged();
        if (onDrawerMenuItemClickListener != null) {
            // getItemAtPosition accounts for the header, but the listener receives the raw,
            // header-inclusive position.
            onDrawerMenuItemClickListener.onDrawerMenuItemClicked(parent.getItemAtPosition(position), position);
        }
    }

    static class ViewHolder {
        TextView title;
        ImageView icon;
    }

    private class DrawerItemAdapter extends BaseAdapter {

        /**
         * Read once when the adapter is created, so a later color change is not picked up.
         */
        private int selectColor = AppData.getAppGlobalColor();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.row_drawer_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String title = "";
            Object object = items.get(position);
            // Fallback used when an item is none of the four known types: the title stays empty
            // and the icon URLs are whatever a new IconEntity holds.
            IconEntity icon = new IconEntity();
            if (object instanceof LimbEntity) {
                LimbEntity entity = (LimbEntity) object;
                title = entity.title;
                icon = entity.icon;
            } else if (object instanceof WebAppEntity) {
                WebAppEntity entity = (WebAppEntity) object;
                title = entity.title;
                icon = entity.icon;
            } else if (object instanceof HomeEntity) {
                HomeEntity entity = (HomeEntity) object;
                title = entity.title;
                icon = entity.icon;
            } else if (object instanceof CustomBarEntity) {
                CustomBarEntity entity = (CustomBarEntity) object;
                title = entity.title;
                icon = entity.icon;
            }
            holder.title.setText(title);
            String iconUrl;
            // Selected rows use selectedUrl, except web app and home rows, which keep normalUrl.
            // Unselected rows use normalUrl, except web app and home rows when hasDiyFunBar is
            // set, which use selectedUrl. Example: an unselected HomeEntity with hasDiyFunBar true
            // loads selectedUrl with a black title.
            if (position == curItemIndex) {
                iconUrl = icon.selectedUrl;
                if (object instanceof WebAppEntity || object instanceof HomeEntity) {
                    iconUrl = icon.normalUrl;
                }
                holder.title.setTextColor(selectColor);
            } else {
                iconUrl = icon.normalUrl;
                if (hasDiyFunBar) {
                    if (object instanceof WebAppEntity || object instanceof HomeEntity) {
                        iconUrl = icon.selectedUrl;
                    }
                }
                holder.title.setTextColor(Color.BLACK);
            }
            ImageLoader.getInstance().displayImage(iconUrl, holder.icon, options);
            return convertView;
        }
    }
}
