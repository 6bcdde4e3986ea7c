/*
 * Exposes files from the public Downloads directory to other apps through a read-only content
 * provider. Each URI path is treated as an absolute file path and goes through resolve, which both
 * query and openFile use to reject paths outside Downloads or ones that don't name an existing
 * regular file. getType guesses a MIME type from the extension alone, and the write operations do
 * nothing.
 */
package ir.velnoto.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class FileSrv extends ContentProvider {
  public static final String AUTH = "ir.velnoto.app.files";
  private File resolve(Uri u) {
    try {
      String p = u.getPath(); if (p == null || p.length() == 0) return null;
      File f = new File(p);
      String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
      // only files inside the Downloads directory itself
      if (!f.getCanonicalPath().startsWith(root + File.separator)) return null;
      if (!f.exists() || !f.isFile()) return null;
      return f;
    } catch (Throwable t) { return null; }
  }
  @Override public String getType(Uri u) {
    // Matching is a case-insensitive suffix test that needs no file to exist; unknown extensions
    // fall back to a generic video type.
    String p = u.getPath() == null ? "" : u.getPath().toLowerCase();
    if (p.endsWith(".mkv")) return "video/x-matroska";
    if (p.endsWith(".mp4")) return "video/mp4";
    if (p.endsWith(".webm")) return "video/webm";
    if (p.endsWith(".srt")) return "application/x-subrip";
    if (p.endsWith(".ass")) return "text/x-ssa";
    return "video/*";
  }
  @Override public Cursor query(Uri u, String[] proj, String s, String[] a, String ss) {
    File f = resolve(u); if (f == null) return null;
    // Without a projection the two standard openable columns are returned; any requested column
    // other than those gets null.
    String[] cols = proj != null ? proj : new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
    MatrixCursor c = new MatrixCursor(cols, 1);
    Object[] v = new Object[cols.length];
    for (int i = 0; i < cols.length; i++) {
      v[i] = OpenableColumns.DISPLAY_NAME.equals(cols[i]) ? f.getName()
           : OpenableColumns.SIZE.equals(cols[i]) ? f.length() : null;
    }
    c.addRow(v); return c;
  }
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    File f = resolve(u); if (f == null) throw new FileNotFoundException("forbidden");
    // The file is always opened read-only, whatever mode was requested.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }
  /**
   * Nothing needs setting up; all work happens per request.
   */
  @Override public boolean onCreate() { return true; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
