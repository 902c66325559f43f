/*
 * Declares the Retrofit interface for the Revolt REST API; the outer class has no members and only
 * nests it. Each annotated method maps to one HTTP request. Path, query and header parameters fill
 * in the URL and headers, a @Body object is serialized by the configured converter, and the return
 * type or the Callback's type says how the response is parsed. The auth and account calls are
 * asynchronous, while the feed, video and schedule reads, the push registration and the upload
 * block, so callers must run those off the main thread.
 */
package tv.revolt.android;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import tv.revolt.android.fragment.ForgotPasswordFragment;
import tv.revolt.android.model.CreateUser;
import tv.revolt.android.model.Feed;
import tv.revolt.android.model.Me;
import tv.revolt.android.model.Page;
import tv.revolt.android.model.PushDevice;
import tv.revolt.android.model.RefreshResponse;
import tv.revolt.android.model.RevoltFeedItem;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.model.UGCLimit;
import tv.revolt.android.model.Video;

/**
 * Holds the REST interface of the Revolt API; RevoltApplication builds it against API_URL.
 */
public class RevoltClient {

    /**
     * Methods that return a value run on the caller's thread and throw RetrofitError; those that
     * take a Callback run in the background and answer on the main thread.
     */
    public interface Revolt {

        /**
         * Exchanges the code of the revolt://code-grant redirect for tokens.
         */
        @GET("/auth?redirect_uri=revolt://code-grant")
        void getRefreshTokenFromCodeGrant(@Query("code") String code, Callback<RefreshResponse> callback);

        /**
         * @param authorization the value of RevoltApplication.getAuthorizationHeader
         */
        @GET("/auth?grant_type=refresh_token")
        void getRefreshedToken(@Header("Authorization") String authorization,
                @Query("refresh_token") String refreshToken, Callback<RefreshResponse> callback);

        /**
         * It takes no Authorization parameter, unlike getRefreshedToken, so whatever identifies
         * the user is not supplied through this method.
         */
        @GET("/me")
        void getUserInformation(Callback<Me> callback);

        /**
         * Callback<Response> hands back the raw HTTP response, so success is judged in the
         * callback and not from a parsed body.
         */
        @POST("/users")
        void createNewAccountWithEmail(@Body CreateUser user, Callback<Response> callback);

        @POST("/users/password-reset")
        void resetUserPasswordWithEmail(@Body ForgotPasswordFragment.ResetEmail email, Callback<Response> callback);

        /**
         * @param type 1 terms of use, 2 privacy policy
         */
        @GET("/legal/{type}")
        void getLegalPage(@Path("type") int type, Callback<ArrayList<Page>> callback);

        @GET("/ugc/limits")
        void getUploadLimits(Callback<UGCLimit> callback);

        /**
         * Only records a view; the raw Response is the whole result.
         */
        @POST("/media/{id}/views")
        void onVideoViewed(@Path("id") String mediaId, Callback<Response> callback);

        /**
         * The registration id is the path segment, the counterpart of registerDeviceForPush below.
         */
        @DELETE("/push/devices/{id}")
        void unregisterDeviceForPush(@Path("id") String gcmRegId, Callback<Response> callback);

        /**
         * Blocking, unlike its unregister counterpart, so it has to run on a background thread.
         */
        @POST("/push/devices")
        Response registerDeviceForPush(@Body PushDevice device);

        @GET("/feed/{id}")
        RevoltFeedItem getFeedItem(@Path("id") String feedId);

        @GET("/media/{id}")
        Video getMediaInfo(@Path("id") String id);

        /**
         * @param page 1-based
         */
        @GET("/videos")
        ArrayList<Video> getVideos(@Query("page") int page, @Query("pageSize") int pageSize);

        /**
         * Dates are yyyy-MM-dd.
         */
        @GET("/schedule")
        ArrayList<Schedule> getSchedule(@Query("startDate") String startDate, @Query("endDate") String endDate);

        /**
         * Paged by limit and offset, unlike getVideos, which takes a page number.
         */
        @GET("/feed")
        Feed theFeed(@Query("limit") int limit, @Query("offset") int offset);

        /**
         * @param contentType 1 news, 2 video, 6 social, 14 shows; 0 for no filter
         */
        @GET("/feed")
        Feed theFeedWithType(@Query("contentType") int contentType, @Query("limit") int limit,
                @Query("offset") int offset);

        /**
         * Pages the same way as theFeed, narrowed by the term q, and parses into the same Feed
         * type.
         */
        @GET("/search")
        Feed theFeedSearch(@Query("limit") int limit, @Query("offset") int offset, @Query("q") String term);

        /**
         * Multipart: title and caption go as text parts, and the file goes as a file part carrying
         * the TypedFile's MIME type.
         */
        @Multipart
        @POST("/users/{userId}/ugc")
        Response uploadUserGeneratedContent(@Path("userId") String userId, @Part("title") String title,
                @Part("caption") String caption, @Part("file") TypedFile file);
    }
}
