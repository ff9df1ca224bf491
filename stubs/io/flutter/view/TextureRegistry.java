// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.view;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;

public interface TextureRegistry {
    @NonNull
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        @NonNull
        SurfaceTexture surfaceTexture();

        long id();

        void release();
    }
}
