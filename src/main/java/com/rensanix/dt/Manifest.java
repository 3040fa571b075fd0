/*
 * Exposes the app's custom permission names as string constants inside a nested permission class.
 */
package com.rensanix.dt;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="com.rensanix.dt.permission.C2D_MESSAGE";
        public static final String MIPUSH_RECEIVE="com.rensanix.dt.permission.MIPUSH_RECEIVE";
    }
}
