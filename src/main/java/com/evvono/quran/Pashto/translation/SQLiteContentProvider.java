/*
 * Abstract ContentProvider base that keeps a Boolean flag per thread in a ThreadLocal.
 */
package com.evvono.quran.Pashto.translation;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
    {
    /* Per-thread flag. */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
    }
