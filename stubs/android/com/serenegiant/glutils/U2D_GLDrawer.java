/*
 * Working replacement for serenegiant's U2D_GLDrawer (outside code, written here from its
 * callers): only the texture matrix helper that the Unity-frame recorders use.
 */
package com.serenegiant.glutils;

public class U2D_GLDrawer {

    /**
     * The 4x4 column-major texture matrix that maps [0,1] x [0,1] onto [u0,u1] x [v0,v1].
     */
    public static float[] getTexMatrix(float u0, float v0, float u1, float v1) {
        return new float[] {
                u1 - u0, 0, 0, 0,
                0, v1 - v0, 0, 0,
                0, 0, 1, 0,
                u0, v0, 0, 1};
    }
}
