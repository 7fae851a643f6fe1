/*
 * Pairs an SQLiteDatabase with a count of holders, counting the creator as 1; for example, create,
 * acquire and release leave the count at 1.
 */
package com.quararex.woa;

import android.database.sqlite.SQLiteDatabase;

/**
 * 带引用计数的数据库
 *
 */
public class DatabaseRefCounter {
    // 数据库对象
    SQLiteDatabase database;

    // 被获取次数
    int refCount;

    public DatabaseRefCounter(SQLiteDatabase database) {
        this.database = database;

        // 从一次获取开始
        this.refCount = 1;
    }

    final void acquire() {
        // 每次获取 + 1
        this.refCount++;
    }

    final void release() {
        // 每次释放 - 1
        this.refCount--;
    }

    @Override
    public String toString() {
        return "[" + database.getPath() + "," + refCount + "]";
    }
}
