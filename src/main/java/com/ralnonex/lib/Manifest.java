/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.ralnonex.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnonex.permission.C2D_MESSAGE";
        public static final String RECEIVE_NOTIFICATIONS="com.ralnonex.RECEIVE_NOTIFICATIONS";
        public static final String SEND_NOTIFICATIONS="com.ralnonex.SEND_NOTIFICATIONS";
    }

}
