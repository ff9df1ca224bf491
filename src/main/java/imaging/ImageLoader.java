/*
 * Loads images: load fills an ImageView from a URL string, while loadSized requests a URI at a
 * given width and height and passes the result to ImageLoadCallback as a plain Object.
 */
package imaging;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageLoader {
    void load(Context context, String url, ImageView imageView);

    void loadSized(Context context, Uri uri, int width, int height, ImageLoadCallback callback);


    interface ImageLoadCallback {
        void onLoaded(Object drawable);

    }
}
