/*
 * Lists webvpn resources in a grid, with one cell per WebvpnResourceInfo showing its name and the
 * default web icon. It uses the same item layout as the web resource grid. The adapter holds the
 * caller's list itself, so getCount reads that list's size live. notifyDataSetChanged(ArrayList)
 * swaps the list and asks the grid to rebind. Recycled cells are rebound through a ViewHolder kept
 * in the view tag.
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
import com.torbezo.trustaccess.sdks.data.profile.WebvpnResourceInfo;

import java.util.ArrayList;

public class WebvpnGridViewAdapter extends BaseAdapter{

    private LayoutInflater layoutInflater = null;
    private ArrayList<WebvpnResourceInfo> mWebvpnResourceInfos;

    public WebvpnGridViewAdapter(Context context,ArrayList<WebvpnResourceInfo> webvpnResourceInfos ){

        layoutInflater = LayoutInflater.from(context);
        mWebvpnResourceInfos = webvpnResourceInfos;
    }

    @Override
    public int getCount() {
        return mWebvpnResourceInfos.size();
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
        WebvpnResourceInfo webvpnResourceInfo =  mWebvpnResourceInfos.get(i);
        holder.ivIcon.setImageResource(R.mipmap.web_default);
        holder.tvTitle.setText(webvpnResourceInfo.getName());

        return view;
    }

    /**
     * Swaps the list and asks the grid to rebind. Passing the same list after editing it also
     * refreshes the grid, because getCount reads its size live.
     */
    public void notifyDataSetChanged(ArrayList<WebvpnResourceInfo> resources) {
        mWebvpnResourceInfos = resources;
        super.notifyDataSetChanged();
    }


    /**
     * Static, so a holder carries no reference to the adapter. It only keeps the icon and title
     * views found when the cell was inflated.
     */
    static class ViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;
    }
}
