/*
 * Reuses ViewPager pages the way list adapters reuse rows: destroyItem detaches a page and keeps
 * it in scrapViews, and instantiateItem hands the most recently scrapped page to getView as
 * convertView. Subclasses must rebind every part of convertView, since it may have shown any
 * position.
 */
package com.melvalor.appbuild.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 像ListView的Adapter一样复用页面：移出的页面放回回收站，下一次getView时作为convertView传入。
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private List<View> scrapViews = new ArrayList<View>();

    /**
     * @param convertView 可复用的旧页面，没有时为null
     */
    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Takes from the end of the scrap list; null when nothing has been scrapped yet.
        View convertView = scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        scrapViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the objects themselves, so identity comparison matches a page to its key.
        return view == object;
    }

    /**
     * notifyDataSetChanged后所有页面重新getView，数据变了页面也跟着变
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
