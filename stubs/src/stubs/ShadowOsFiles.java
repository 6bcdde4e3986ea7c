/*
 * STAND-IN for Android's Os.lseek and Os.ftruncate (Robolectric's own shadow only records the
 * offset): both act on the real file descriptor. Registered in robolectric.properties.
 */
package stubs;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;

@Implements(Os.class)
public class ShadowOsFiles {
  /** A channel over the descriptor; it is never closed, so the descriptor stays open. */
  static FileChannel channel(FileDescriptor fd) { return new FileOutputStream(fd).getChannel(); }

  @Implementation
  protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
    try {
      FileChannel ch = channel(fd);
      long base = whence == OsConstants.SEEK_CUR ? ch.position() : whence == OsConstants.SEEK_END ? ch.size() : 0;
      ch.position(base + offset);
      return base + offset;
    } catch (IOException e) { throw new ErrnoException("lseek", OsConstants.EIO); }
  }

  @Implementation
  protected static void ftruncate(FileDescriptor fd, long length) throws ErrnoException {
    try {
      FileChannel ch = channel(fd);
      if (ch.size() > length) ch.truncate(length);
      else if (ch.size() < length) ch.write(ByteBuffer.allocate(1), length - 1);
    } catch (IOException e) { throw new ErrnoException("ftruncate", OsConstants.EIO); }
  }

  /** Robolectric's own answer, as ShadowOs gives it. */
  @Implementation
  protected static long sysconf(int name) throws Exception {
    java.lang.reflect.Method m = ShadowOs.class.getDeclaredMethod("sysconf", int.class);
    m.setAccessible(true);
    return (Long) m.invoke(null, name);
  }
}
