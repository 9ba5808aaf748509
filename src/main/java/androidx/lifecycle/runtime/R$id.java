/*
 * Declares one integer resource identifier constant, referenced by its field name.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
      public static final int view_tree_lifecycle_owner = 2131297024;
  }
