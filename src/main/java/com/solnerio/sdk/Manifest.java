/*
 * Exposes the same C2D_MESSAGE permission name under the com.solnerio.sdk package.
 */
package com.solnerio.sdk;

public final class Manifest { 

    public static final class permission {

        public static final String C2D_MESSAGE = "com.brameren.slotmania.permission.C2D_MESSAGE";
    }
}
