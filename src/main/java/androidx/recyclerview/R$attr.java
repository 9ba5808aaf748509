/*
 * Declares one integer attribute resource identifier used as a style reference.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static final int recyclerViewStyle = 2130969793;
}
