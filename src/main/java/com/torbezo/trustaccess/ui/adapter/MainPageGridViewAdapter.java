/*
 * Builds the main page grid from two parallel lists, icon resource ids and titles, and binds
 * position i to iconIDList.get(i) and titleList.get(i). count is fixed from the icon list size
 * when the adapter is built, so a shorter title list fails on the missing positions. Edits made to
 * the lists later are not counted.
 */
package com.torbezo.trustaccess.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;

import java.util.ArrayList;

public class MainPageGridViewAdapter extends BaseAdapter {
    private ArrayList<String> titleList = null;
    private ArrayList<Integer> iconIDList = null;
    private Context mContext = null;
    private LayoutInflater layoutInflater = null;
    int count = 0;

    public MainPageGridViewAdapter(Context context, ArrayList<Integer> iconIDList, ArrayList<String> titleList){
        mContext = context;
        this.iconIDList = iconIDList;
        this.titleList = titleList;
        count = iconIDList.size();
        layoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // A cell is inflated only when no recycled view is offered. Its two child views are looked
        // up once and kept in the tag, so later binds skip findViewById.
        if (view == null) {
            //填充 layout
            view = layoutInflater.inflate(R.layout.main_page_gv_item, null);

            holder = new ViewHolder();

            holder.ivIcon = (ImageView) view.findViewById(R.id.iv_item);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_item);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.ivIcon.setImageResource(iconIDList.get(i));
        holder.tvTitle.setText(titleList.get(i));

        return view;
    }

    class ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;
    }
}
