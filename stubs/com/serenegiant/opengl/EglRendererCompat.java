// Stand-in for the compat EGL renderer of the serenegiant OpenGL library (no EGL calls).
package com.serenegiant.opengl;

public class EglRendererCompat extends GLRenderer {
	public static class EglRendererCompatParams extends RendererParams {
	}

	private final EglRendererCompatParams params;
	private final int version;

	/**
	 * Ignores target, shareContext and withDepthBuffer; the library builds an EGL context from
	 * them.
	 */
	public EglRendererCompat(final EglRendererCompatParams params, final int target,
		final boolean shareContext, final int version, final boolean withDepthBuffer) {
		this.params = params;
		this.version = version;
	}

	@Override public void recycle() { }
	@Override public int getMode() { return version; }
	@Override public RendererParams getParams() { return params; }
	@Override public RenderConfig getConfig() { return null; }
	@Override public RenderSurface createSurface(final Object surface) { return EglRenderer.surface(); }
	@Override public RenderSurface createOffscreen(final int width, final int height) { return EglRenderer.surface(); }
}
