/*
 * Maps cursor rows to entities: subclasses convert the current row, and the base class either
 * walks the remaining rows into a list or jumps to one position.
 */
package com.velmetra.dataplicity.core.storage.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityInflater<T> {
    public List<T> inflateEntity(Cursor c) {
        List<T> list = new ArrayList<>();
        // Starts from the cursor's current position, so only rows after it are read; an empty
        // cursor gives an empty list.
        while (c.moveToNext()) {
            T entity = inflateEntityAtCurrentPosition(c);
            list.add(entity);
        }
        return list;
    }

    public T inflateEntity(Cursor c, int position) {
        c.moveToPosition(position);
        return inflateEntityAtCurrentPosition(c);
    }

    public abstract T inflateEntityAtCurrentPosition(Cursor c);
}
