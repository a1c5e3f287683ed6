/*
 * Callback receiving the items, label, year and month of the chosen period.
 */
package de.brimenex.android;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public interface ZeitraumListener<T extends DateOrdered> {
    int ALL = Integer.MAX_VALUE;

    void zeitraumSelect(List<T> items, String naturalName, int year, int month);
}
