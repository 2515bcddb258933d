/*
 * Serves every uri as the one file Social_Photo.TEMP_PHOTO_FILE_NAME in the app's private files
 * directory, typed image/jpeg, so another app can write it through a uri. Queries, inserts,
 * deletes and updates change nothing.
 */
package com.jalvalin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera write the photo into the app's own files (Social_Photo.TEMP_PHOTO_FILE_NAME)
 * when there is no external storage. Authority com.jalvalin.provider.
 */
public class InternalStorageContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.jalvalin.provider/");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getFilesDir(), Social_Photo.TEMP_PHOTO_FILE_NAME);
		// The uri is ignored; the mode string, such as "w" or "rw", becomes the open flags, and
		// "w" creates and truncates the file.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
