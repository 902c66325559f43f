/*
 * Pairs an image and a video MediaTypeList behind get and set methods; both fields carry Gson's
 * Since(2.0) version marker and no SerializedName key.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.Since;

public class Media {

    @Since(2.0)
    private MediaTypeList mImageDontMap;
    @Since(2.0)
    private MediaTypeList mVideoDontMap;

    public void setImage(MediaTypeList image) {
        this.mImageDontMap = image;
    }

    public MediaTypeList getImage() {
        return mImageDontMap;
    }

    public void setVideo(MediaTypeList video) {
        this.mVideoDontMap = video;
    }

    public MediaTypeList getVideo() {
        return mVideoDontMap;
    }

}
