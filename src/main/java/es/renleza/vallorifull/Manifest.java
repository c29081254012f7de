/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package es.renleza.vallorifull;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "es.renleza.vallorifull.permission.C2D_MESSAGE";
    }
}
