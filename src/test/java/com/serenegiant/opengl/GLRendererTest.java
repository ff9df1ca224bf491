/*
 * Checks which renderer each factory picks. createDefault with null params gives an EglRenderer in
 * mode 0, while create with compat params gives an EglRendererCompat holding that same params
 * object.
 */
package com.serenegiant.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GLRendererTest {
    @Test
    public void noParamsOrEglParamsGetTheEglRendererOthersTheCompatOne() {
        GLRenderer r = GLRenderer.createDefault(null, false, false);
        assertTrue(r instanceof EglRenderer);
        assertEquals(0, r.getMode());
        EglRendererCompat.EglRendererCompatParams p = new EglRendererCompat.EglRendererCompatParams();
        r = GLRenderer.create(p, 3, false, 2, false);
        assertTrue(r instanceof EglRendererCompat);
        assertSame(p, r.getParams());
    }
}
