/*
 * Shows one level of a filter tree as a list, narrows it by substring search as the user types
 * and, when FilterManager.hasGPS() is true, locates the device to suggest a matching entry in a
 * list header. The list is either the children of the FilterEntity passed in the "filter" extra or
 * the top-level list from FilterManager. Tapping an entry that has children reopens this activity
 * one level down and finishes the current one. Tapping a leaf stores it in FilterManager, sends a
 * local "global_filter_selected_changed" broadcast and goes back. The header keeps the matched
 * FilterEntity as its tag, so clicking it goes through the same onClickFilter path as a list row.
 */
package com.melvalor.appbuild.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvalor.appbuild.R;
import com.melvalor.appbuild.adapter.AbsNormalListAdapter;
import com.melvalor.appbuild.manager.FilterManager;
import com.melvalor.appbuild.model.FilterEntity;
import com.melvalor.appbuild.utils.CommonUtil;
import com.melvalor.appbuild.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends BaseToolBarActivity implements AdapterView.OnItemClickListener
        ,BDLocationListener {
    private ListView listView = null;
    private EditText editText = null;
    /**
     * Created at field initialisation so the search watcher and the list can share one adapter
     * whose contents are swapped with setDatas.
     */
    private FilterAdapter adapter = new FilterAdapter();
    private TextView header = null;
    private List<FilterEntity> filters = null;

    private LocationClient locationClient = null;
    private LocationClientOption locationClientOption = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "filter" extra means this screen shows one level down, so its children become the
        // list; with no extra, or null children, the top-level list from FilterManager is used.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            FilterEntity filter = (FilterEntity) bundle.get("filter");
            if (filter != null) {
                filters = filter.children;
            }
        }
        if (filters == null) {
            filters = FilterManager.getFilters();
        }

        setContentView(R.layout.activity_filter);

        // Inflated with no parent because it is attached only through addHeaderView. Its text
        // moves from a progress message to the matched entry title or a no-match message, and its
        // click does nothing until onReceiveLocation sets a FilterEntity tag.
        header = (TextView)getLayoutInflater().inflate(R.layout.view_filter_list_header, null);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof FilterEntity) {
                    FilterEntity filter = (FilterEntity) v.getTag();
                    onClickFilter(filter);
                }
            }
        });
        editText = (EditText) findViewById(R.id.search_box);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-sensitive title.contains against the full filters list, not
                // the current adapter contents, so deleting characters widens the result again.
                // Example: with entries "North Park" and "Parkside", typing "Park" keeps both,
                // "Parks" keeps only "Parkside", and clearing the box restores every entry.
                if(s.length() != 0) {
                    String query = s.toString();
                    List<FilterEntity> matches = new ArrayList<>();
                    for(FilterEntity f : FilterActivity.this.filters) {
                        if(f.title.contains(query))
                            matches.add(f);
                    }
                    FilterActivity.this.adapter.setDatas(matches);
                } else {
                    FilterActivity.this.adapter.setDatas(FilterActivity.this.filters);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView = (ListView) findViewById(R.id.list);
        // The header is added before setAdapter, the order ListView expects on older platform
        // versions. Without GPS the header never appears, so the location result would have
        // nowhere to show.
        if (FilterManager.hasGPS()) {
            listView.addHeaderView(header);
        }
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        if (filters != null) {
            adapter.setDatas(filters);
        }

        // 定位
        locationClientOption = new LocationClientOption();
        locationClientOption.setOpenGps(true);// GPS
        locationClientOption.setPriority(2);
        locationClientOption.setAddrType("all");
        locationClientOption.setCoorType("bd09ll");
        // The listener is registered whether or not the client is started, which matches the
        // unconditional unregister in onDestroy.
        locationClient = new LocationClient(getApplicationContext());
        locationClient.setLocOption(locationClientOption);
        locationClient.registerLocationListener(this);
        // Location is requested only when the header is shown. The header reads "ongoing" until
        // onReceiveLocation replaces the text.
        if(FilterManager.hasGPS()) {
            header.setText(R.string.str_location_ongoing);
            locationClient.start();
            locationClient.requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // The client is started only when hasGPS() is true, so it is stopped only if it actually
        // started.
        if(locationClient.isStarted()) {
            locationClient.stop();
        }
        locationClient.unRegisterLocationListener(this);
        super.onDestroy();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        if(bdLocation != null) {
            LogUtil.i("", bdLocation.getLongitude() + " " + bdLocation.getLatitude());
            // Names are tried from broadest to narrowest (province, city, district, street). The
            // && chain short-circuits, so the first level that matches decides the header, and the
            // no-match text appears only when all four fail. A null location leaves the progress
            // text in place.
            if(!getFilterByLocation(bdLocation.getProvince()) &&
                    !getFilterByLocation(bdLocation.getCity()) &&
                    !getFilterByLocation(bdLocation.getDistrict()) &&
                    !getFilterByLocation(bdLocation.getStreet())) {
                header.setText(R.string.str_cant_match_your_location);
            }
        }
    }

    @Override
    public void onReceivePoi(BDLocation bdLocation) {

    }

    /**
     * 取得匹配筛选项
     * @param location 地区
     */
    private boolean getFilterByLocation(String location) {
        // Blank names never match. Whichever string is longer must contain the shorter: location
        // "Haidian District" matches entry "Haidian" through location.contains, and location
        // "Haidian" matches entry "Haidian Area" through ft.contains. The first entry in list
        // order wins and becomes both the header text and its tag.
        if(!CommonUtil.isBlank(location)) {
            for (FilterEntity f : filters) {
                String ft = f.title;
                if(ft.length() > location.length()) {
                    if (ft.contains(location)) {
                        header.setText(ft);
                        header.setTag(f);
                        return true;
                    }
                } else {
                    if(location.contains(ft)){
                        header.setText(ft);
                        header.setTag(f);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is the ListView's own adapter, which wraps FilterAdapter once a
        // header is added, so position already counts the header row.
        FilterEntity filter = (FilterEntity) parent.getAdapter().getItem(position);
        onClickFilter(filter);
    }

    private void onClickFilter(FilterEntity filter) {
        // A leaf has an empty children list. A branch opens a fresh FilterActivity and finishes
        // this one, so Back skips intermediate levels and returns to whatever opened the first
        // filter screen.
        if(filter.children.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("filter", filter);
            openActivity(FilterActivity.class, bundle);
            finish();
        }else {
            // LocalBroadcastManager.sendBroadcast queues delivery on the main thread, so receivers
            // run only after setSelectedFilter has stored the entry.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("global_filter_selected_changed"));
            FilterManager.setSelectedFilter(filter);
            onBackPressed();
        }
    }

    /**
     * Shows only each entry's title and recycles convertView. Every row reports id 0, so item ids
     * carry no meaning here.
     */
    private class FilterAdapter extends AbsNormalListAdapter<FilterEntity> {
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter_item, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(getItem(position).title);
            return convertView;
        }
    }
}
