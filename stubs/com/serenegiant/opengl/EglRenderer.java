// Stand-in for the EGL renderer of the serenegiant OpenGL library (no EGL calls).
package com.serenegiant.opengl;

public class EglRenderer extends GLRenderer {
	public static class EglRendererParams extends RendererParams {
	}

	private final EglRendererParams params;
	private final int version;

	public EglRenderer(final EglRendererParams params, final int target, final boolean shareContext,
		final int version, final boolean withDepthBuffer) {
		this.params = params;
		this.version = version;
	}

	static RenderSurface surface() {
		return new RenderSurface() {
			private boolean valid = true;
			@Override public void release() { valid = false; }
			@Override public void makeCurrent() { }
			@Override public void swapBuffers() { }
			@Override public boolean isValid() { return valid; }
		};
	}

	@Override public void recycle() { }
	@Override public int getMode() { return version; }
	@Override public RendererParams getParams() { return params; }
	@Override public RenderConfig getConfig() { return null; }
	@Override public RenderSurface createSurface(final Object surface) { return surface(); }
	@Override public RenderSurface createOffscreen(final int width, final int height) { return surface(); }
}
