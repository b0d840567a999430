/*
 * Adapts an InputStream to Source, copying each read straight into the sink's tail segment after
 * checking the timeout.
 */
package unnamed

import java.io.IOException
import java.io.InputStream
import okio.Timeout

class InputStreamSource(val input: InputStream, val timeout: Timeout) : Source {
  override fun read(sink: Buffer, byteCount: Long): Long {
    if (byteCount == 0L) return 0L
    require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
    try {
      timeout.throwIfReached()
      val tail = sink.writableSegment(1)
      // Capped by both the request and the tail's free room: byteCount 10000 with limit 8000
      // copies at most 192 bytes.
      val maxToCopy = minOf(byteCount, (8192 - tail.limit).toLong()).toInt()
      val bytesRead = input.read(tail.data, tail.limit, maxToCopy)
      if (bytesRead == -1) {
        // At end of stream an unused empty tail is popped off and pooled, so the sink keeps no
        // empty segment.
        if (tail.pos == tail.limit) {
          // We allocated a tail segment, but didn't end up writing anything to it. Recycle it.
          sink.head = tail.pop()
          SegmentPool.recycle(tail)
        }
        return -1L
      }
      tail.limit += bytesRead
      sink.size += bytesRead.toLong()
      return bytesRead.toLong()
    } catch (e: AssertionError) {
      if (e.isAndroidGetsocknameError) throw IOException(e)
      throw e
    }
  }

  override fun close() = input.close()

  override fun timeout() = timeout

  override fun toString() = "source($input)"
}
