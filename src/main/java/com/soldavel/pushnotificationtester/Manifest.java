/*
 * Holds, as a constant, the full name of this package's C2D_MESSAGE permission.
 */
package com.soldavel.pushnotificationtester;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.soldavel.pushnotificationtester.permission.C2D_MESSAGE";
    }
}
