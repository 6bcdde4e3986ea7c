/*
 * STAND-IN for Android's media provider (authority "media"): MediaStore.Downloads rows kept as
 * real files under Downloads. insert makes the file at RELATIVE_PATH/DISPLAY_NAME and returns
 * .../downloads/ID; openFile opens that file; update keeps the row; delete removes row and file.
 * Host.install registers it.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStub extends ContentProvider {
  static final Map<Long, File> ROWS = new ConcurrentHashMap<>();
  static long next = 1;

  File row(Uri u) {
    try { return ROWS.get(ContentUris.parseId(u)); } catch (RuntimeException e) { return null; }
  }

  @Override public Uri insert(Uri u, ContentValues v) {
    String rel = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    String top = Environment.DIRECTORY_DOWNLOADS;
    rel = rel == null ? "" : rel.startsWith(top) ? rel.substring(top.length()) : rel;
    File dir = new File(Environment.getExternalStoragePublicDirectory(top), rel);
    File f = new File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    try {
      dir.mkdirs();
      if (!f.createNewFile() && !f.isFile()) return null;
    } catch (Exception e) { return null; }
    synchronized (ROWS) { long id = next++; ROWS.put(id, f); return ContentUris.withAppendedId(u, id); }
  }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    File f = row(u);
    if (f == null) throw new FileNotFoundException(String.valueOf(u));
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return row(u) == null ? 0 : 1; }

  @Override public int delete(Uri u, String s, String[] a) {
    File f = row(u);
    if (f == null) return 0;
    ROWS.remove(ContentUris.parseId(u));
    return f.delete() ? 1 : 0;
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public String getType(Uri u) { return null; }
}
