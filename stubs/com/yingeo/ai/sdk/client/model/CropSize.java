// Stand-in for the Yingeo AI SDK's crop area.
package com.yingeo.ai.sdk.client.model;

public class CropSize {
    private final int x, y, width, height;

    public CropSize(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
