/*
 * Global slots for Unity's EGL handles. InitUnityContext reads whatever is current on the calling
 * thread, so a call from elsewhere captures no context, and U2d_Drawer then shares nothing.
 */
package com.selrifen.glviewlibrary.extend;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * Holds Unity's EGL context and display, which U2d_Drawer shares so that it can draw Unity's
 * textures. Unity calls InitUnityContext once on its render thread before frames are recorded.
 */
public class UnityPluginUtil {
	public static EGLContext s_UContext;
	public static EGLDisplay s_UDisplay;

	public static void InitUnityContext() {
		s_UContext = EGL14.eglGetCurrentContext();
		s_UDisplay = EGL14.eglGetCurrentDisplay();
	}
}
