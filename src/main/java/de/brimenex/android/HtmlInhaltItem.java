/*
 * Implemented by items that report a view-type number and a unique long id.
 */
package de.brimenex.android;

public interface HtmlInhaltItem
{
    public int getItemViewType();

    public long getUniqueId();
}
