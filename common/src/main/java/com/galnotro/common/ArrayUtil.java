/*
 * Joins arrays and collections into delimited strings. Null elements print as "null", and a null
 * array or collection gives an empty string. The array forms wrap the input in a list view and
 * pass it to the collection form.
 */
package com.galnotro.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public abstract class ArrayUtil
{
    public static String toString(Object[] a) {
        // A null array still comes back as "[]", because the brackets are added around the empty
        // string.
        return "[" + ArrayUtil.toString(a, ",") + "]";
    }

    public static String toString(Object[] a, String delim) {
        if (a == null) {
            return "";
        }
        return toString(Arrays.asList(a), delim);
    }

    public static String toString(Collection c, String delim)
    {
        if (c == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            Object o = i.next();
            b.append(o == null ? "null" : o.toString());
            // A delimiter is added only when another element follows, so there is no trailing
            // delimiter: {1, null} with "," gives "1,null".
            if (i.hasNext()) {
                b.append(delim);
            }
        }
        return b.toString();
    }
}
