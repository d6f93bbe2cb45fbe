package com.fendedex.designer.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects a table and selection criteria, then runs query, insert, update or delete on them.
 * The table text goes into the statement unquoted, so it may be a join or a parenthesised
 * subselect. Criteria are joined with AND, each in parentheses, and their arguments keep their
 * order.
 */
public class SelectionBuilder {
	private String str_table = null;
	private final StringBuilder obj_selection = new StringBuilder();
	private final ArrayList<String> aStr_selectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String str_table) {
		this.str_table = str_table;
		return this;
	}

	/**
	 * Adds a criterion. An empty selection is ignored, together with its arguments.
	 */
	public SelectionBuilder where(String str_selection, String... aStr_args) {
		if (TextUtils.isEmpty(str_selection)) {
			return this;
		}
		if (obj_selection.length() > 0) {
			obj_selection.append(" AND ");
		}
		obj_selection.append("(").append(str_selection).append(")");
		if (aStr_args != null) {
			aStr_selectionArgs.addAll(Arrays.asList(aStr_args));
		}
		return this;
	}

	private String getSelection() {
		return obj_selection.toString();
	}

	private String[] getSelectionArgs() {
		return aStr_selectionArgs.toArray(new String[aStr_selectionArgs.size()]);
	}

	/**
	 * @param str_limit LIMIT clause such as "0,1", or null
	 */
	public Cursor query(SQLiteDatabase obj_db, String[] aStr_columns, String str_orderBy, String str_limit) {
		return obj_db.query(str_table, aStr_columns, getSelection(), getSelectionArgs(), null, null, str_orderBy, str_limit);
	}

	/**
	 * Criteria are not used by an insert.
	 *
	 * @return Row id of the new row, or -1 on failure
	 */
	public long insert(SQLiteDatabase obj_db, ContentValues obj_values) {
		return obj_db.insert(str_table, null, obj_values);
	}

	/**
	 * @return Number of rows updated
	 */
	public int update(SQLiteDatabase obj_db, ContentValues obj_values) {
		return obj_db.update(str_table, obj_values, getSelection(), getSelectionArgs());
	}

	/**
	 * @return Number of rows deleted
	 */
	public int delete(SQLiteDatabase obj_db) {
		return obj_db.delete(str_table, getSelection(), getSelectionArgs());
	}
}
