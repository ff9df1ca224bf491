/*
 * Keeps one global, publicly settable ImageLoader; reset sets it back to null.
 */
package imaging;

public abstract class ImageLoaderHolder {

    public static ImageLoader loader;


    public static void reset() {
        loader = null;
    }
}
