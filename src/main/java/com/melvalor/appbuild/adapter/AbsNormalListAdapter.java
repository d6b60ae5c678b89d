/*
 * Keeps the rows in a list owned by the adapter and answers the row count and item lookups from
 * it, so subclasses only supply item ids and row views.
 */
package com.melvalor.appbuild.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView用的通用Adapter，子类只需实现getItemId和getView。
 */
public abstract class AbsNormalListAdapter<T> extends BaseAdapter {

    protected List<T> datas = new ArrayList<T>();

    /**
     * Copies the given items into the owned list, replacing the old ones. A null argument is
     * ignored, which keeps the current rows and skips the redraw.
     */
    public void setDatas(List<T> datas) {
        if (null != datas) {
            this.datas.clear();
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }
}
