/*
 * Holds, as a string constant, the name of the permission that guards push messages delivered to
 * this package.
 */
package com.vallerel.android.aesmata;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Permission that is needed by the C2D Receiver
         */
        public static final String C2D_MESSAGE="com.vallerel.android.aesmata.permission.C2D_MESSAGE";
    }
}
