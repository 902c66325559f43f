/*
 * Builds the open-source notices screen: onCreateView inflates a list, adds a header that can't be
 * selected, and fills the list through an ArrayAdapter whose rows take their name from readNotices
 * and a fixed licence text. readNotices runs once per view creation, on the main thread, and reads
 * the asset line by line. onResume sets the activity title each time the fragment comes back.
 */
package com.dorvofen.attribution;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The open-source notices: a header, then one row a shipped library, with its name and licence.
 * The library names are read from the asset {@link #NOTICES_ASSET}, one a line; all of them are
 * under the Apache License 2.0.
 */
public class AttributionFragment extends Fragment {

    private static final String TAG = "AttributionFragment";
    private static final String NOTICES_ASSET = "attribution_notices.txt";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_attribution, container, false);

        ListView listView = (ListView) v.findViewById(R.id.list);
        listView.setEmptyView(v.findViewById(R.id.empty));
        // The header is added before setAdapter, so the list wraps the adapter with it; the final
        // false makes the header unselectable.
        listView.addHeaderView(inflater.inflate(R.layout.header_attribution, listView, false), null, false);
        // ArrayAdapter puts each name into the TextView R.id.name of the row layout; the list from
        // readNotices is fixed here, so the asset is read again only when the view is recreated.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.item_attribution_notice, R.id.name,
                readNotices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super inflates or recycles the row and sets the name; only the licence text is
                // added here, the same text for every row.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.text)).setText(R.string.lorem_apache);
                return row;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_attribution_dialog);
    }

    /**
     * A missing asset leaves the list empty, which shows the empty view.
     */
    private List<String> readNotices() {
        List<String> names = new ArrayList<String>();
        try {
            // The asset is decoded as UTF-8, one name per line, so an empty line becomes an empty
            // row.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(NOTICES_ASSET), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                names.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // The names read before the error are still returned, so a partly read asset shows a
            // partial list.
            Log.e(TAG, "Could not read " + NOTICES_ASSET, e);
        }
        return names;
    }
}
