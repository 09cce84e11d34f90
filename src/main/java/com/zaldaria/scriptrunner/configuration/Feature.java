/*
 * Contract for a named, titled collection of T items with load, lookup, save and delete keyed by
 * I.
 */
package com.zaldaria.scriptrunner.configuration;

import java.util.List;

public interface Feature<T, I> {
    String getName();

    String getTitle();

    List<T> load();
    T get(I itemId);
    T save(T item);
    T delete(I itemId);
}
