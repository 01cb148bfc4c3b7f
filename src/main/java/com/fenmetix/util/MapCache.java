/*
 * A Cache whose values live in a key-sorted TreeMap; getValues returns the map's live values view,
 * and clearCache empties the map.
 */
package com.fenmetix.util;

import android.content.Context;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public abstract class MapCache<K , V> extends Cache<V> {

  protected final Map<K , V> mValues;

  protected MapCache(Context context) {
    super(context);
    mValues = new TreeMap<K, V>();
  }

  @Override
  public Collection<V> getValues() {
    return mValues.values();
  }

  @Override
  public void clearCache() {
    mValues.clear();
  }
}
