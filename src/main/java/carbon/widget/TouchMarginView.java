package carbon.widget;

import android.graphics.Rect;

public interface TouchMarginView {
    /**
     * Set some extra margin to the clickable area. When a view is too small to be clicked
     * properly, this can be used to expand the clickable area. It doesn't affect the visual
     * appearance.
     *
     * @param left left offset
     * @param top offset
     * @param right offset
     * @param bottom offset
     */
    void setTouchMargin(int left, int top, int right, int bottom);

    /**
     * Set some extra margin to the clickable area. When a view is too small to be clicked
     * properly, this can be used to expand the clickable area. It doesn't affect the visual
     * appearance.
     *
     * @param touchMargin A Rect object with the margins
     */
    void setTouchMargin(Rect touchMargin);

    /**
     * Set some extra margin to the clickable area. When a view is too small to be clicked
     * properly, this can be used to expand the clickable area. It doesn't affect the visual
     * appearance.
     *
     * @return touchMargin A Rect object with the margins
     */
    public Rect getTouchMargin();
}
