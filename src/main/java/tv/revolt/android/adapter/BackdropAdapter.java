/*
 * Supplies an endless-looking grid of bundled drawable images for a StaggeredGridView, cycling
 * through NUM_IMAGES resources by position. getView inflates a fresh view each time and gives it a
 * two-column or one-column span based on its place in the cycle. It then finds the drawable by
 * name and loads it into the view with Picasso.
 */
package tv.revolt.android.adapter;

import android.content.Context;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import tv.revolt.android.R;

public class BackdropAdapter extends BaseAdapter {
    private Context mContext;
    LayoutInflater mInflater;
    private static final int NUM_IMAGES = 22;

    public BackdropAdapter(Context c) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        // Reporting Integer.MAX_VALUE lets the grid scroll as if it never ends, while getView
        // wraps each position back into the image set with a modulo.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        StaggeredGridView.LayoutParams lp = null;
        // Position 23 gives 23 % 22 = 1, which takes the large two-column layout. Position 22
        // gives 0, which falls to the default one-column layout.
        switch (position % NUM_IMAGES) {
            case 1:
            case 13:
            case 15:
            case 17:
            case 21:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_selfie_backdrop_large, parent, false);
                lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 2;
                break;
                
            default:
                v = LayoutInflater.from(mContext).inflate(R.layout.item_selfie_backdrop, parent, false);
                lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 1;
                break;
        }
        
        if (lp != null) {
            v.setLayoutParams(lp);
        }
        
        ImageView selfieImageView = (ImageView)v;
        
        // The drawable is found by name, so position 35 gives cycle index 13 and resource
        // selfie__13. getIdentifier returns 0 when no resource has that name.
        int identifier = mContext.getResources().getIdentifier("selfie__" + (position % NUM_IMAGES), "drawable", mContext.getPackageName());
        Picasso.with(mContext).load(identifier).into(selfieImageView);
        return v;
    }
}
