/*
 * Exposes a value that EnumUtil.invertEnum matches enum constants on, instead of their ordinals.
 */
package com.galnotro.common;

public interface HasValue<T>
{
    T value();
}
