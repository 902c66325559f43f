/*
 * Contract for registering views, or a view's background drawable, to be moved by a Y factor,
 * optionally through a Transformer, and for removing a registered view.
 */
package uk.co.chrisjenx.paralloid;

import android.graphics.drawable.Drawable;
import android.view.View;

import uk.co.chrisjenx.paralloid.transform.Transformer;

public interface Parallaxor {

    public void parallaxViewBy(View view, float parallaxYFactor);

    public void parallaxViewBackgroundBy(View view, Drawable backgroundDrawable, float parallaxYFactor);

    public void parallaxViewBy(View view, Transformer transformer, float parallaxYFactor);

    public void removeParallaxView(View view);

}
