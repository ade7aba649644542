/*
 * Holds the app's custom Android permission names as string constants inside a nested permission
 * class.
 */
package com.velnotra.golf.salarycap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velnotra.golf.salarycap.permission.C2D_MESSAGE";
        public static final String PushHandlerActivity="com.velnotra.golf.salarycap.permission.PushHandlerActivity";
    }
}
