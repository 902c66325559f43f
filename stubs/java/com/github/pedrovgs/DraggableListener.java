// Stand-in for the draggable panel fork's DraggableListener: the callbacks MainActivity implements.
package com.github.pedrovgs;

/**
 * Told by {@link DraggableView} when its top view settles maximized, minimized or closed, and on
 * every change of the top view's scale.
 */
public interface DraggableListener {
    void onMaximized();

    void onMinimized();

    void onClosedToLeft();

    void onClosedToRight();

    void onDraggableViewScaleChanged(float scaleX, float scaleY);
}
