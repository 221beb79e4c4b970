/*
 * A Robolectric shadow whose single method reads the real object's private descriptor and base
 * position by reflection, then hands the digester a heap copy of the requested range.
 */
package android.util.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Mends the host: the platform maps the archive and hands the digester a DirectByteBuffer, which
 * fails on the JVM, so apk signatures could not be read. The same bytes are read with a positional
 * read instead, and the digests are still checked.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
  @RealObject private Object realObject;

  @Implementation
  protected void feedIntoDataDigester(DataDigester md, long offset, int size)
      throws IOException, DigestException {
    FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
    // The offset counts from the source's own start, so with mFilePosition 100 and offset 20 the
    // read begins at file byte 120.
    long start = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
    // The channel is not closed: that would close the descriptor that the platform still owns.
    FileChannel channel = new FileInputStream(fd).getChannel();
    ByteBuffer buffer = ByteBuffer.allocate(size);
    // Positional reads never move the channel and may return short counts, so each pass resumes at
    // start plus bytes read until the buffer fills or read returns -1.
    while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) {}
    // Flip so the digester sees only the bytes actually read, from position 0.
    buffer.flip();
    md.consume(buffer);
  }
}
