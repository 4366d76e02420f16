/*
 * Single callback that receives the tag string the user selected.
 */
package org.calrera;

public interface TagCallback
{
    public void onTagSelected(String tag);
}
