/*
 * Runs a small GL ES 2 pipeline on a worker thread. onCreate picks a recordable config, makes a
 * context that shares Unity's objects, and binds it to a 1x1 pbuffer so the shader program can be
 * built before any output exists. setTarget later swaps in a window surface, and each requested
 * texture is drawn there as a full-screen quad, then stamped and swapped. Callers construct the
 * drawer, may queue a target or frames, call start, and finish with stop, which leads to onDestroy
 * and the EGL release.
 */
package com.selrifen.glviewlibrary.extend;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws Unity's textures onto a recordable window surface (the video encoder's input surface) on
 * its own WB_RenderThread, with an EGL context shared with Unity's. The thread is made with the
 * drawer, so a target or texture handed over before start runs once the EGL set-up is done. Each
 * texture is drawn only when the listener's willRender accepts it; onEnd reports true when the
 * thread stops, false when the EGL set-up failed.
 */
public class U2d_Drawer implements WB_RenderThread.RenderEventListener {
	private static final String TAG = "U2d_Drawer";
	/**
	 * Config attribute from the EGL_ANDROID_recordable extension; onCreate asks for it so the
	 * chosen config can back a surface that feeds a video encoder.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	/**
	 * Positions pass straight through, while texture coordinates go through uTexMatrix, so
	 * setTexMatrix can flip or crop the sampled area without touching the vertices.
	 */
	private static final String VERTEX_SHADER =
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D sTexture;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}\n";
	/**
	 * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
	 * paired one to one with TEX_COORDS so texture (0,0) lands at the bottom-left.
	 */
	private static final float[] VERTICES = { -1, -1, 1, -1, -1, 1, 1, 1 };
	private static final float[] TEX_COORDS = { 0, 0, 1, 0, 0, 1, 1, 1 };
	/**
	 * Column-major 4x4 identity, the matrix used when no matrix or a null one is given.
	 */
	private static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	public interface U2DDrawerListner {
		public boolean willRender(int texid);
		public void onRender(int texid);
		public void onEnd(boolean isOk);
	}

	private final EGLContext mUnityContext;
	private final EGLDisplay mUnityDisplay;
	private final U2DDrawerListner mListener;
	/**
	 * The array is stored, not copied, so later edits by the caller show up in later frames.
	 */
	private float[] mTexMatrix = IDENTITY;
	private final WB_RenderThread mThread = new WB_RenderThread(this);

	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mConfig;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLSurface mPbuffer = EGL14.EGL_NO_SURFACE;
	private EGLSurface mWindow = EGL14.EGL_NO_SURFACE;
	private int mWidth, mHeight;
	private int mProgram, muTexMatrixLoc, maPositionLoc, maTextureCoordLoc;
	private final FloatBuffer mVertices = floats(VERTICES);
	private final FloatBuffer mTexCoords = floats(TEX_COORDS);

	public U2d_Drawer(EGLContext unityContext, EGLDisplay unityDisplay, U2DDrawerListner listener) {
		mUnityContext = unityContext;
		mUnityDisplay = unityDisplay;
		mListener = listener;
	}

	public void setTexMatrix(float[] mat) {
		mTexMatrix = (mat != null) ? mat : IDENTITY;
	}

	public void setTarget(final Object surface) {
		mThread.queueEvent(new Runnable() {
			public void run() {
				makeWindow(surface);
			}
		});
	}

	public void start() {
		new Thread(mThread, TAG).start();
	}

	public void stop() {
		mThread.stop();
	}

	public void addFrameTexture(int texId) {
		mThread.requestRender(texId);
	}

	@Override
	public boolean onCreate(WB_RenderThread thread) {
		// Falls back to the default display when Unity's display was never captured.
		mDisplay = (mUnityDisplay != null) ? mUnityDisplay : EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		int[] count = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		int[] attribs = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE };
		// The short-circuit order matters: the display is initialised before a config is chosen,
		// and a count below 1 means no config matched.
		if (mDisplay == null || mDisplay == EGL14.EGL_NO_DISPLAY
				|| !EGL14.eglInitialize(mDisplay, version, 0, version, 1)
				|| !EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1)
			return failed("no EGL config");
		mConfig = configs[0];
		// Sharing Unity's context makes Unity's texture ids name the same textures here; with a
		// null Unity context, the new context shares nothing.
		mContext = EGL14.eglCreateContext(mDisplay, mConfig,
				(mUnityContext != null) ? mUnityContext : EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT)
			return failed("no EGL context");
		// The 1x1 pbuffer only gives the context something to be current on until a window surface
		// arrives.
		mPbuffer = EGL14.eglCreatePbufferSurface(mDisplay, mConfig,
				new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
		if (!EGL14.eglMakeCurrent(mDisplay, mPbuffer, mPbuffer, mContext))
			return failed("eglMakeCurrent failed");
		buildProgram();
		return true;
	}

	@Override
	public void onRender(WB_RenderThread thread, int texId) {
		if (!mListener.willRender(texId))
			return;
		// With no window yet, the frame is skipped but still reported through onRender.
		if (mWindow != EGL14.EGL_NO_SURFACE) {
			draw(texId);
			// Stamps the frame with the monotonic clock in nanoseconds so the encoder gets a
			// timestamp; swapBuffers then hands the frame over.
			EGLExt.eglPresentationTimeANDROID(mDisplay, mWindow, System.nanoTime());
			EGL14.eglSwapBuffers(mDisplay, mWindow);
		}
		mListener.onRender(texId);
	}

	@Override
	public void onDestroy(WB_RenderThread thread) {
		if (mProgram != 0)
			GLES20.glDeleteProgram(mProgram);
		releaseEgl();
		mListener.onEnd(true);
	}

	private boolean failed(String why) {
		Log.e(TAG, why);
		releaseEgl();
		mListener.onEnd(false);
		return false;
	}

	private void makeWindow(Object surface) {
		if (surface == null)
			return;
		// A new target replaces the old one, and the old surface is destroyed first.
		if (mWindow != EGL14.EGL_NO_SURFACE)
			EGL14.eglDestroySurface(mDisplay, mWindow);
		mWindow = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, new int[] { EGL14.EGL_NONE }, 0);
		if (mWindow == null || !EGL14.eglMakeCurrent(mDisplay, mWindow, mWindow, mContext)) {
			Log.e(TAG, "no window surface for " + surface);
			// Going back to no window means onRender skips drawing until a later setTarget
			// succeeds.
			mWindow = EGL14.EGL_NO_SURFACE;
			return;
		}
		int[] size = new int[2];
		EGL14.eglQuerySurface(mDisplay, mWindow, EGL14.EGL_WIDTH, size, 0);
		EGL14.eglQuerySurface(mDisplay, mWindow, EGL14.EGL_HEIGHT, size, 1);
		mWidth = size[0];
		mHeight = size[1];
	}

	private void releaseEgl() {
		if (mDisplay == null || mDisplay == EGL14.EGL_NO_DISPLAY)
			return;
		// Unbinding first lets the surfaces and the context be freed right away, rather than only
		// once they stop being current.
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		if (mWindow != EGL14.EGL_NO_SURFACE)
			EGL14.eglDestroySurface(mDisplay, mWindow);
		if (mPbuffer != EGL14.EGL_NO_SURFACE)
			EGL14.eglDestroySurface(mDisplay, mPbuffer);
		if (mContext != null && mContext != EGL14.EGL_NO_CONTEXT)
			EGL14.eglDestroyContext(mDisplay, mContext);
		EGL14.eglReleaseThread();
		mWindow = mPbuffer = EGL14.EGL_NO_SURFACE;
		mContext = EGL14.EGL_NO_CONTEXT;
	}

	/**
	 * Compile status is not read here; a bad shader shows up as the link error logged in
	 * buildProgram.
	 */
	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	private void buildProgram() {
		int vs = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vs);
		GLES20.glAttachShader(mProgram, fs);
		GLES20.glLinkProgram(mProgram);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] != GLES20.GL_TRUE)
			Log.e(TAG, "program not linked: " + GLES20.glGetProgramInfoLog(mProgram));
		// The linked program keeps what it needs, so the shader objects can be released.
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);
		muTexMatrixLoc = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
		maPositionLoc = GLES20.glGetAttribLocation(mProgram, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
	}

	/**
	 * GL reads vertex data from native memory, hence a direct buffer in native byte order. Each
	 * float takes 4 bytes, and position 0 makes reading start at the first value.
	 */
	private static FloatBuffer floats(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private void draw(int texId) {
		GLES20.glViewport(0, 0, mWidth, mHeight);
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, mTexMatrix, 0);
		// A stride of 8 bytes is two floats per vertex, x and y.
		GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertices);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoords);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(maPositionLoc);
		GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}
}
