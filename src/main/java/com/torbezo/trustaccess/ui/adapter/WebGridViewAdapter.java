/*
 * Lists web resources in a grid, with one cell per WebResourceInfo: its name as the title and the
 * same default web icon in every cell. The adapter keeps the caller's list itself rather than a
 * copy, so getCount follows that list's current size. notifyDataSetChanged(ArrayList) swaps in a
 * new list and then asks the grid to rebind. Cells are recycled through a ViewHolder stored in the
 * view tag.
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
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;

import java.util.ArrayList;

public class WebGridViewAdapter extends BaseAdapter{

    private  LayoutInflater layoutInflater = null;
    private  ArrayList<WebResourceInfo> mWebResourceInfos;

    public WebGridViewAdapter(Context context,ArrayList<WebResourceInfo> webResourceInfos){

        layoutInflater = LayoutInflater.from(context);
        mWebResourceInfos = webResourceInfos;
    }

    @Override
    public int getCount() {
        return mWebResourceInfos.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, and getItemId does too, so items and ids are just indexes
        // into the current list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            //填充 layout
            view = layoutInflater.inflate(R.layout.web_resource_gv_item, null);

            holder = new ViewHolder();

            holder.ivIcon = (ImageView) view.findViewById(R.id.iv_item);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WebResourceInfo webResourceInfo =  mWebResourceInfos.get(i);
        holder.ivIcon.setImageResource(R.mipmap.web_default);
        holder.tvTitle.setText(webResourceInfo.getName());

        return view;
    }

    /**
     * The new list replaces the old one outright, and every later getView indexes into it.
     */
    public void notifyDataSetChanged(ArrayList<WebResourceInfo> resources) {
        mWebResourceInfos = resources;
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;
    }
}
