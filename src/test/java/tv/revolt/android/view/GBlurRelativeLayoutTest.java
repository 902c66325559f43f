/*
 * Builds a GBlurRelativeLayout with a blue background, lays it out at 100 by 100 and draws it into
 * a 100 by 100 bitmap canvas, as a window pass would. The blur is built on an AsyncTask. The first
 * test therefore holds that background work in a list, runs it by hand, and idles the main looper
 * to deliver the ready callback. The second test checks that clear() puts back the very background
 * Drawable that was there before.
 */
package tv.revolt.android.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import tv.revolt.android.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The blurred background, drawn as a window would draw it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GBlurRelativeLayoutTest {
    private GBlurRelativeLayout mBlur;
    /**
     * An ARGB_8888 bitmap the size of the view gives draw() a real target.
     */
    private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

    @Before
    public void setUp() throws Exception {
        mBlur = new GBlurRelativeLayout(TestServer.startApp(), null);
        mBlur.setBackgroundColor(Color.BLUE);
        // Without a layout the view would be 0 by 0 when drawn.
        mBlur.layout(0, 0, 100, 100);
    }

    @Test
    public void blurCanBeShownAgainAndRedrawnWhileBuilding() {
        final List<Runnable> background = new ArrayList<Runnable>();
        // The executor keeps each background task in the list instead of running it, so the test
        // controls when the blur is built.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // A one-element array lets the anonymous listener count its calls.
        final int[] ready = { 0 };
        mBlur.setListener(new GBlurRelativeLayout.BlurListener() {
            public void onViewBlurBuilding() {
            }

            public void onViewBlurReady() {
                ready[0]++;
            }
        });
        for (int shown = 1; shown <= 2; shown++) {
            mBlur.clearAndShowBlur();
            // the plain draw, the snapshot, then a redraw while the blur is built
            mBlur.draw(mCanvas);
            mBlur.draw(mCanvas);
            mBlur.draw(mCanvas);
            // Runs the oldest queued task; remove(0) throws if nothing was queued.
            background.remove(0).run();
            // The task's result is delivered on the main looper, where onViewBlurReady fires.
            shadowOf(Looper.getMainLooper()).idle();
            // The count equals the pass number, so each show reports ready exactly once, the
            // second one included.
            assertEquals(shown, ready[0]);
        }
    }

    @Test
    public void clearShowsTheBackgroundAgain() {
        Drawable plain = mBlur.getBackground();
        mBlur.draw(mCanvas);
        mBlur.buildBlur();
        mBlur.clear();
        // assertSame requires the same object, not an equal copy.
        assertSame(plain, mBlur.getBackground());
    }
}
