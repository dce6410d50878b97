// Stand-in for the Android host's media store (Robolectric has no MediaStore provider): keeps the
// rows the app inserts, with their files in the app's cache, under the "media" authority.
package org.robolectric.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInMediaStore extends ContentProvider {
  private final Map<Long, ContentValues> rows = new TreeMap<>();
  private long nextId = 1;

  @Override
  public boolean onCreate() {
    return true;
  }

  private File file(long id) {
    File dir = new File(getContext().getCacheDir(), "media-store");
    dir.mkdirs();
    return new File(dir, String.valueOf(id));
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    long id = nextId++;
    ContentValues row = new ContentValues(values);
    row.put(MediaStore.MediaColumns._ID, id);
    row.put(MediaStore.MediaColumns.DATA, file(id).getPath());
    rows.put(id, row);
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    long id = ContentUris.parseId(uri);
    file(id).delete();
    return rows.remove(id) == null ? 0 : 1;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    long id = ContentUris.parseId(uri);
    synchronized (this) {
      if (!rows.containsKey(id)) throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
  }

  /** Every row, with the columns the rows have. */
  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Projection, selection, arguments and sort order are all ignored, unlike Android's media
    // store, which filters, picks columns and sorts by them.
    List<String> columns = new ArrayList<>();
    for (ContentValues row : rows.values()) {
      for (String key : row.keySet()) if (!columns.contains(key)) columns.add(key);
    }
    MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
    for (ContentValues row : rows.values()) {
      Object[] values = new Object[columns.size()];
      for (int i = 0; i < values.length; i++) values[i] = row.get(columns.get(i));
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override
  public synchronized String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
  }
}
