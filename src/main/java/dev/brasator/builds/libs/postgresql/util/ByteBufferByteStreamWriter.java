/*
 * Sends the remaining bytes of a ByteBuffer to a ByteStreamTarget's output stream, and reports the
 * byte count taken at construction as its length.
 */
package dev.brasator.builds.libs.postgresql.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Simple wrapper that writes the data from a ByteBuffer to a network stream.
 */
public class ByteBufferByteStreamWriter implements ByteStreamWriter {

  private final ByteBuffer buf;
  private final int length;

  public ByteBufferByteStreamWriter(ByteBuffer buf) {
    this.buf = buf;
    // The length is fixed here, so later changes to the buffer's position do not change what
    // getLength returns.
    length = buf.remaining();
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public void writeTo(ByteStreamWriter.ByteStreamTarget target) throws IOException {
    // Heap buffers are written straight from the backing array, starting at the current position,
    // without moving it; other buffers go through a channel, which advances the position as it
    // writes.
    if (buf.hasArray()) {
      target.getOutputStream().write(
          buf.array(),
          buf.arrayOffset() + buf.position(),
          buf.remaining());
    } else {
      try (WritableByteChannel c = Channels.newChannel(target.getOutputStream())) {
        c.write(buf);
      }
    }
  }

}
