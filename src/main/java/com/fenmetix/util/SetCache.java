/*
 * A Cache kept in a sorted TreeSet; getValues hands out a new TreeSet copy, so changes to the
 * returned set don't reach the cache, and clearCache empties it.
 */
package com.fenmetix.util;

import android.content.Context;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public abstract class SetCache<T> extends Cache<T> {

  protected final Set<T> mValues;

  protected SetCache(Context context) {
    super(context);
    mValues = new TreeSet<T>();
  }

  @Override
  public Collection<T> getValues() {
    return new TreeSet<T>(mValues);
  }

  @Override
  public void clearCache() {
    mValues.clear();
  }
}
