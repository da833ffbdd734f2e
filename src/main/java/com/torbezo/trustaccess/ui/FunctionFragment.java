/*
 * Shows a grid of function entries built from two parallel lists, icon resource IDs and titles,
 * which are filled in onCreate and handed to FunctionPageGridViewAdapter. A click looks up the
 * icon ID at the clicked position and picks an action from it. The only entry added is hardware
 * info collection, which shows its title as a toast and opens HardwareInfoCollectActivity.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.ui.adapter.FunctionPageGridViewAdapter;
import com.torbezo.trustaccess.ui.vsgcustom.VsgGridView;

import java.util.ArrayList;

public class FunctionFragment extends Fragment {
    VsgGridView mainGridView = null;
    /**
     * Parallel to gvTitles: index i in both lists describes the same grid cell, so entries must
     * always be added in pairs.
     */
    private ArrayList<Integer> gvIconID = new ArrayList<Integer>();
    private ArrayList<String> gvTitles = new ArrayList<String>();
    public FunctionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added in onCreate rather than onCreateView, so recreating the view does not append
        // duplicate entries.
        gvIconID.add(R.mipmap.gv_terminal_collect);
        gvTitles.add(getString(R.string.hardware_info_collect));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_function, container, false);

        mainGridView = (VsgGridView)rootView.findViewById(R.id.main_gridview);
        // The adapter gets these same list instances, built from what onCreate added.
        FunctionPageGridViewAdapter vsgAdapter  = new FunctionPageGridViewAdapter(getActivity(), gvIconID, gvTitles);
        mainGridView.setAdapter(vsgAdapter);
        mainGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on the icon resource ID rather than on the position, so the order of
                // entries does not affect which action runs.
                switch (gvIconID.get(position)) {
                    case R.mipmap.gv_terminal_collect: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        Intent it = new Intent(getActivity(), HardwareInfoCollectActivity.class);
                        startActivity(it);
                        break;
                    }

                    case R.mipmap.gv_celue: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case R.mipmap.gv_security: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case R.mipmap.gv_manager: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case R.mipmap.gv_terminal_simulator: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        // Besides terminal collection, this is the only case that opens an
                        // activity; the other cases only show the title.
                        Intent it = new Intent(getActivity(), TerminalEmulatorActivity.class);
                        startActivity(it);
                        break;
                    }

                    case R.mipmap.gv_shop: {
                        Toast.makeText(getActivity(), gvTitles.get(position), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });

        return rootView;
    }
}
