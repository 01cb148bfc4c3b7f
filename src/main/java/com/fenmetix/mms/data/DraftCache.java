/*
 * A singleton, built by init (getInstance returns null until then), keeps the ids of threads with
 * drafts. refresh rebuilds the whole set on a new thread, and setDraftState changes a single id.
 * Both compare against the previous state and notify only the ids whose state flipped. The set is
 * guarded by the instance lock and the listeners by their own set's lock, and listeners are called
 * with neither lock held.
 */
package com.fenmetix.mms.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import java.util.HashSet;
import java.util.Set;

/**
 * The set of threads that hold a draft (SMS rows of type 3). It is filled from the provider off
 * the UI thread, and each listener hears of every thread whose draft state changes, from any
 * thread.
 */
public class DraftCache {
    private static final String[] DRAFT_PROJECTION = { "thread_id" };

    private static DraftCache sInstance;

    private final Context mContext;
    private Set<Long> mDraftSet = new HashSet<Long>();
    private final Set<OnDraftChangedListener> mChangeListeners = new HashSet<OnDraftChangedListener>();

    public interface OnDraftChangedListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private DraftCache(Context context) {
        mContext = context;
        // The first load runs on a worker, so hasDraft answers false for every thread until it
        // finishes.
        refresh();
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context);
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * Reads the drafts again on a worker thread, then tells the listeners of each change.
     */
    public void refresh() {
        new Thread(new Runnable() {
            public void run() {
                rebuildCache();
            }
        }).start();
    }

    private void rebuildCache() {
        Set<Long> newDraftSet = new HashSet<Long>();
        Cursor cursor = mContext.getContentResolver().query(Telephony.Sms.Draft.CONTENT_URI,
                DRAFT_PROJECTION, null, null, null);
        // A null cursor leaves the new set empty, so every cached draft is then reported as gone.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    newDraftSet.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        Set<Long> changed;
        synchronized (this) {
            // The union of new and old, minus the ids in both, leaves the ids that changed.
            // Example: old {1,2} and new {2,3} give {1,2,3}; 2 is removed, so 1 is reported false
            // and 3 true.
            changed = new HashSet<Long>(newDraftSet);
            changed.addAll(mDraftSet);
            for (Long threadId : newDraftSet) {
                if (mDraftSet.contains(threadId)) {
                    changed.remove(threadId);
                }
            }
            mDraftSet = newDraftSet;
        }
        // Listeners run after the lock is released, so a slow listener does not block hasDraft
        // callers.
        for (Long threadId : changed) {
            notifyListeners(threadId, newDraftSet.contains(threadId));
        }
    }

    public synchronized boolean hasDraft(long threadId) {
        return mDraftSet.contains(threadId);
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        boolean changed;
        synchronized (this) {
            // add and remove return whether the set changed, so repeating a thread's current state
            // notifies nobody.
            changed = hasDraft ? mDraftSet.add(threadId) : mDraftSet.remove(threadId);
        }
        if (changed) {
            notifyListeners(threadId, hasDraft);
        }
    }

    private void notifyListeners(long threadId, boolean hasDraft) {
        Set<OnDraftChangedListener> listeners;
        synchronized (mChangeListeners) {
            // Iterating a copy lets a callback add or remove listeners without a
            // ConcurrentModificationException.
            listeners = new HashSet<OnDraftChangedListener>(mChangeListeners);
        }
        for (OnDraftChangedListener listener : listeners) {
            listener.onDraftChanged(threadId, hasDraft);
        }
    }

    public void addOnDraftChangedListener(OnDraftChangedListener l) {
        synchronized (mChangeListeners) {
            mChangeListeners.add(l);
        }
    }

    public void removeOnDraftChangedListener(OnDraftChangedListener l) {
        synchronized (mChangeListeners) {
            mChangeListeners.remove(l);
        }
    }
}
