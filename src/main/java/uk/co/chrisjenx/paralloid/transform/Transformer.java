/*
 * ParallaxListView always passes 0 as x and the list's scroll as y.
 */
package uk.co.chrisjenx.paralloid.transform;

/**
 * Turns a scroll position and a parallax factor into the offset {x, y} for a parallaxed view.
 */
public interface Transformer {

    public int[] scroll(float x, float y, float factor);

}
