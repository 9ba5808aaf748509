/*
 * Lists the attribute identifiers for a RecyclerView styled attribute set, with named index
 * constants into that set. Each int constant gives a position in the RecyclerView array, not an
 * identifier itself.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
    /**
     * The order here fixes the index constants above: RecyclerView_spanCount is 10, so it selects
     * the eleventh entry, and RecyclerView_android_orientation is 0, so it selects the first.
     */
    public static final int[] RecyclerView = {16842948, 16842987, 16842993, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969351, 2130969799, 2130969878, 2130969893};
}
