// Stand-in for the Yingeo AI SDK's recognition speed modes.
package com.yingeo.ai.sdk.client.commons.enums;

public enum RecognitionSpeedMode {
    MODE_TURBO
}
