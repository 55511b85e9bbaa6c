/*
 * Exposes the C2D_MESSAGE permission name as a constant inside a nested permission class.
 */
package com.rennevex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.rennevex.permission.C2D_MESSAGE";
    }
}
