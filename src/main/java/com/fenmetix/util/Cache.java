/*
 * Abstract base for caches of T that keep one Context and reach a ContentProvider through its
 * ContentResolver; subclasses supply getValues and clearCache.
 */
package com.fenmetix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collection;

/**
 * Base of the cache singletons: holds the application context and reads and deletes through
 * its ContentResolver.
 */
public abstract class Cache<T> {

  protected Context mContext;

  protected Cache(Context context) {
    mContext = context;
  }

  public abstract Collection<T> getValues();

  public abstract void clearCache();

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Uses the Context given at construction; the other overload lets a caller query through
    // another Context's resolver.
    return query(mContext, uri, projection, selection, selectionArgs, sortOrder);
  }

  public Cursor query(Context context, Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
  }

  public int delete(Uri uri, String where, String[] selectionArgs) {
    // Returns the number of rows the provider reports as deleted.
    return mContext.getContentResolver().delete(uri, where, selectionArgs);
  }
}
