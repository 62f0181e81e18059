/*
 * Declares the app's custom permission name as a string constant.
 */
package in.zenravio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="in.zenravio.permission.C2D_MESSAGE";
    }
}
