/*
 * Holds this package's C2D_MESSAGE permission name as a string constant.
 */
package ru.ixmelin.csarm;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "ru.ixmelin.csarm.permission.C2D_MESSAGE";
    }
}
