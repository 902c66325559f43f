/*
 * Cursor adapter base that keeps the first view bound at position 0 as a header and hands it once
 * to a listener. Subclasses bind rows in enhancedBindView; bindView calls it and then performs the
 * header capture.
 */
package tv.revolt.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;

public abstract class FirstViewReadyCursorAdapter extends CursorAdapter {
    
    public interface ReadyForFadingActionbarListener {
        void onHeaderViewReady(View view);
    }

    private View mHeaderView;
    private ReadyForFadingActionbarListener mListener;
    
    public FirstViewReadyCursorAdapter(Context context) {
        super(context, null, 0);
    }
    
    public void setListener(ReadyForFadingActionbarListener listener) {
        mListener = listener;
    }
    
    public View getHeader() {
        return mHeaderView;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        enhancedBindView(view, context, cursor);
        if (cursor.getPosition() == 0) {
            // Only the first capture counts. A later rebind of row 0 into another view neither
            // replaces the header nor notifies again, so a listener set after the capture is never
            // called and must use getHeader.
            if (mHeaderView == null) {
                mHeaderView = view;
                if (mListener != null) {
                    mListener.onHeaderViewReady(mHeaderView);
                }
            }
        }
    }
    
    public abstract void enhancedBindView(View view, Context context, Cursor cursor);

}
