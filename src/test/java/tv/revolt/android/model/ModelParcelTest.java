/*
 * Parses each model from a JSON string with Gson, as a server reply would be read, then sends it
 * through roundTrip: written into a Parcel, rewound, and rebuilt with the model's CREATOR. The
 * second test skips the Parcel and checks that the date getters of items without dates give 0.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The models as the server's JSON makes them, handed through a Parcel as a screen or service
 * would get them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ModelParcelTest {
    private final Gson mGson = new Gson();

    @Test
    public void parcelledModelsKeepTheirFields() {
        // Video keeps views as the string "12", while FeedMediaItem below reads the JSON number 12
        // as an int.
        Video video = roundTrip(mGson.fromJson("{\"id\":\"7\",\"link\":\"http://127.0.0.1/v.m3u8\",\"views\":\"12\"}", Video.class), Video.CREATOR);
        assertEquals("http://127.0.0.1/v.m3u8", video.getLink());
        assertEquals("12", video.getViews());

        assertEquals(12, roundTrip(mGson.fromJson("{\"mediaId\":\"7\",\"views\":12}", FeedMediaItem.class), FeedMediaItem.CREATOR).getViews());

        UGCLimit limit = roundTrip(mGson.fromJson("{\"maxTime\":45}", UGCLimit.class), UGCLimit.CREATOR);
        // maxByte is absent from the JSON and must come back null after the Parcel, not 0.
        assertNull(limit.getMaxByte());
        assertEquals(45, limit.getMaxTime());

        ExternalMedia media = roundTrip(mGson.fromJson("{\"id\":3,\"added\":\"2014-01-23T22:33:38.000Z\"}", ExternalMedia.class), ExternalMedia.CREATOR);
        // The trailing Z is read as UTC: 2014-01-23T22:33:38Z is 16093 days plus 81218 seconds
        // after the epoch, which gives 1390516418000 ms.
        assertEquals(1390516418000L, media.getAddedMillis());
    }

    @Test
    public void missingDatesReadAsZero() {
        ExternalMedia media = mGson.fromJson("{\"id\":3}", ExternalMedia.class);
        assertEquals(0, media.getAddedMillis());
        assertEquals(0, media.getUpdatedAsMillis());
        assertEquals(0, media.getPubDateAsMillis());
        assertEquals(0, mGson.fromJson("{\"id\":\"7\"}", Video.class).getStartDateMilli());
    }

    private static <T extends Parcelable> T roundTrip(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding to 0 lets createFromParcel read the
        // fields from the start.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is already built, so the Parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }
}
