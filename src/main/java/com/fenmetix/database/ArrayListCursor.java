package com.fenmetix.database;

import android.database.MatrixCursor;

import java.util.ArrayList;

/**
 * Cursor over rows held in memory; each row lists its values in the order of the columns.
 */
public class ArrayListCursor extends MatrixCursor {

    public ArrayListCursor(String[] columns, ArrayList<ArrayList> rows) {
        super(columns, rows.size());
        for (ArrayList row : rows) {
            addRow(row);
        }
    }
}
