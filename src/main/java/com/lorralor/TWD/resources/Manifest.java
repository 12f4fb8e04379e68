/*
 * Same permission constant as the top-level Manifest, under the resources package.
 */
package com.lorralor.TWD.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorralor.TWD.permission.C2D_MESSAGE";
    }
}
