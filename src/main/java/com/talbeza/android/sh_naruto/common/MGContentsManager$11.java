/*
 * Orders two String objects alphabetically ignoring case, so "apple" sorts before "Banana";
 * non-String arguments throw ClassCastException.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.Comparator;

public class MGContentsManager$11 implements Comparator
{
    final MGContentsManager manager;

    public MGContentsManager$11(MGContentsManager manager)
    {
        this.manager = manager;
    }

    @Override
    public int compare(Object a, Object b)
    {
       return ((String)a).compareToIgnoreCase((String)b);
    }
};
