/*
 * Base class for list adapters that own their data. clear and addAll change the backing list and
 * tell the list view to redraw. getView inflates a row only when no recycled view is supplied,
 * then passes the row's AdapterHelper and item to the subclass's convert. A subclass that uses
 * several row layouts overrides getItemViewType.
 */
package com.prilalio.cartools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用列表适配器：数据保存在自身的列表中，每行用 layoutIds[getItemViewType(position)] 填充，
 * 子类在 convert 中把数据设置到行上
 */
public abstract class Adapter<T> extends BaseAdapter {

    private final Context mContext;
    /**
     * Its length is reported as the view type count, so every value getItemViewType returns must
     * be a valid index into this array.
     */
    private final int[] mLayoutIds;
    private final List<T> mData = new ArrayList<T>();

    public Adapter(Context context, int[] layoutIds) {
        mContext = context;
        mLayoutIds = layoutIds;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<T> items) {
        // Items are appended after the existing ones, so call clear first to replace the list.
        mData.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mLayoutIds.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterHelper helper;
        if (convertView == null) {
            helper = new AdapterHelper(LayoutInflater.from(mContext).inflate(mLayoutIds[getItemViewType(position)], parent, false));
        } else {
            // A recycled row always carries the helper that the AdapterHelper constructor stored
            // as its tag, so its cached child views are reused.
            helper = (AdapterHelper) convertView.getTag();
        }
        // convert runs for new and recycled rows alike, so it must set every field it uses, or
        // values from an earlier item stay visible.
        convert(helper, getItem(position));
        return helper.getConvertView();
    }

    protected abstract void convert(AdapterHelper helper, T item);
}
