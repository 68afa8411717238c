/*
 * Stand-in for the android.databinding library's ObservableInt (the data-binding runtime is not
 * served by Maven Central). Only what this app calls is here: the held int and get(); the real
 * class also notifies property-change callbacks, which nothing in this app registers.
 */
package android.databinding;

public class ObservableInt {
    /**
     * The value is final and there is no set(), unlike the library's ObservableInt, whose set(int)
     * changes the held value.
     */
    private final int mValue;

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }
}
