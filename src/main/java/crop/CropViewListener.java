/*
 * Receives a crop view's new bounds and new position.
 */
package crop;

import android.graphics.RectF;

public interface CropViewListener {
    void onBoundsChanged(RectF newCropBounds);

    void onPositionChanged(float newPositionX, float newPositionY);
}
