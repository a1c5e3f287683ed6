package com.obnomex.util.dateorder;

/**
 * An item that can be sorted into a {@link DateOrderTree} by its date.
 */
public interface DateOrdered {

    /** The item's date in ms, for sorting. */
    long getTime();

    /** Order among items of the same date. */
    int getOrderIdx();

    /**
     * Year of the item; with getMonth it gives the item's month node.
     */
    int getYear();

    /** Month as in {@link java.util.Calendar#MONTH}, 0 = January. */
    int getMonth();
}
