/*
 * Holds the fully qualified name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.lorberex.serversman050;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorberex.serversman050.permission.C2D_MESSAGE";
    }
}
