/*
 * Maps a value back to the enum constant that carries it. Constants implementing HasValue are
 * matched on value(), and other constants on their ordinal. invertEnumOrdinal looks up by ordinal
 * directly, with a fast array path. Both methods throw IllegalArgumentException when no constant
 * matches.
 */
package com.galnotro.common;

import java.lang.reflect.Array;
import java.util.EnumSet;

public abstract class EnumUtil
{
    public static <T extends Enum<T>,V> T invertEnum(V value,
                                                     Class<T> enumCls) {
        EnumSet<T> es = EnumSet.allOf(enumCls);
        HasValue<V> hv;
        for (T o : es) {
            if (o instanceof HasValue) {
                hv = (HasValue<V>) o;
                // A null value throws NullPointerException here, since equals is called on it.
                if (value.equals(hv.value())) {
                    return o;
                }
            } else {
                // The ordinal is boxed to Integer, so only an Integer value can match: Long 1L
                // never equals ordinal 1.
                if (value.equals(o.ordinal())) {
                    return o;
                }
            }
        }
        throw new IllegalArgumentException("No such value found: "
                + value);
    }

    public static <T extends Enum<T>> T invertEnumOrdinal(int ordinal,
                                                     Class<T> enumCls) {
        EnumSet<T> es = EnumSet.allOf(enumCls);
        T[] t = es.toArray((T[])Array.newInstance(enumCls, es.size()));
        // EnumSet iterates in ordinal order, so the array index normally equals the ordinal and
        // ordinal 2 returns t[2]. The range and ordinal check guard this fast path, and the loop
        // below is the fallback.
        if (ordinal >= 0 && ordinal < t.length && t[ordinal].ordinal() == ordinal) {
            return t[ordinal];
        }
        for (T o : es) {
            if (ordinal == o.ordinal()) {
                return o;
            }
        }
        throw new IllegalArgumentException("No such value found: "
                + ordinal);
    }
}
