/*
 * Contract for models the API client saves: a table name and the row values.
 */
package com.bridania.master.api;

import android.content.ContentValues;

public interface FestModel {
	String getModelName();
	ContentValues getContentValues(ContentValues contentValues);
}
