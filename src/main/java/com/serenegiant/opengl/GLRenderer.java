/*
 * Defines an abstract GL renderer and a factory that picks its concrete type from the parameters
 * passed in. create returns an EglRenderer when params is null or an EglRendererParams, and an
 * EglRendererCompat otherwise. Subclasses supply surfaces, config and cleanup.
 */
package com.serenegiant.opengl;

public abstract class GLRenderer {
	public static final Object LOCK = new Object();

	public static abstract class RenderConfig {
	}

	public static interface RenderSurface {
		public void release();
		public void makeCurrent();
		public void swapBuffers();
		public boolean isValid();
	}

	public static abstract class RendererParams {
	}

	/**
	 * Delegates to create with a fixed target of 3 and version 0.
	 */
	public static GLRenderer createDefault(final RendererParams params,
			final boolean shareContext, final boolean withDepthBuffer) {

		return create(params, 3, shareContext, 0, withDepthBuffer);
	}

	public static GLRenderer create(final RendererParams params,
		final int target, final boolean shareContext,
		final int version, final boolean withDepthBuffer) {

		if (isSupported()
			&& ((params == null) || (params instanceof EglRenderer.EglRendererParams))) {

			return new EglRenderer(
				(EglRenderer.EglRendererParams)params, target, shareContext,
				version, withDepthBuffer);
		} else {
			return new EglRendererCompat(
				(EglRendererCompat.EglRendererCompatParams)params, target, shareContext,
				version, withDepthBuffer);
		}
	}

	/**
	 * This always returns true, so only the params type decides the branch in create.
	 */
	public static boolean isSupported() {
		return true;
	}

	public abstract void recycle();
	public abstract int getMode();
	public abstract RendererParams getParams();
	public abstract RenderConfig getConfig();
	public abstract RenderSurface createSurface(Object surface);
	public abstract RenderSurface createOffscreen(int width, int height);

}
