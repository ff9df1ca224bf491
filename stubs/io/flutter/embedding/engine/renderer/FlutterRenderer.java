// Stand-in for the Flutter embedding class (the real one needs libflutter.so and is not on Maven Central).
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import androidx.annotation.NonNull;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

/** Hands out SurfaceTexture entries with ids 0, 1, 2, ... */
public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong(0L);

    @Override
    @NonNull
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextTextureId.getAndIncrement();
        SurfaceTexture texture = new SurfaceTexture((int) id);
        return new SurfaceTextureEntry() {
            private boolean released;

            @Override
            @NonNull
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                if (!released) {
                    released = true;
                    texture.release();
                }
            }
        };
    }
}
