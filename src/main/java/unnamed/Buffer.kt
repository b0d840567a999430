/*
 * Holds bytes in fixed 8 KB segments linked into a circle, whose head and tail are neighbours.
 * Spare segments are recycled through a shared, synchronized free list. Source describes a reader
 * that fills a Buffer. The file also has a check for one Android socket assertion.
 */
package unnamed

import java.io.Closeable
import okio.Timeout

/** Supplies bytes: [read] moves up to byteCount of them into the sink, -1 at the end. */
interface Source : Closeable {
  fun read(sink: Buffer, byteCount: Long): Long

  fun timeout(): Timeout
}

/** A chunk of a [Buffer]: the bytes from [pos] to [limit] of [data], linked in a circle. */
class Segment {
  /**
   * Every segment has the same fixed size, 8192, which writableSegment also assumes.
   */
  val data = ByteArray(8192)
  var pos = 0
  var limit = 0
  var next: Segment? = null
  var prev: Segment? = null

  /** Unlinks this segment and returns the one after it, or null if it was alone. */
  fun pop(): Segment? {
    // A segment alone in its circle points to itself, so nothing follows it.
    val result = if (next !== this) next else null
    // Requires the segment to be linked; an unlinked one fails on the null assertion.
    prev!!.next = next
    next!!.prev = prev
    next = null
    prev = null
    return result
  }

  /** Links [segment] after this one and returns it. */
  fun push(segment: Segment): Segment {
    segment.prev = this
    segment.next = next
    // The segment this is called on must already be in a circle.
    next!!.prev = segment
    next = segment
    return segment
  }
}

/** Free segments, kept for reuse. */
object SegmentPool {
  private var free: Segment? = null

  /**
   * Pops the head of the free list; when the list is empty, a new segment is made.
   */
  fun take(): Segment = synchronized(this) { free?.also { free = it.next; it.next = null } } ?: Segment()

  /**
   * Only pos, limit and next are reset; the segment must already be unlinked from any buffer.
   */
  fun recycle(segment: Segment) = synchronized(this) {
    segment.pos = 0
    segment.limit = 0
    segment.next = free
    free = segment
  }
}

/** Bytes held in a circle of segments starting at [head]. */
class Buffer {
  var head: Segment? = null
  var size = 0L

  /** Returns the tail segment, or a new one from the pool if the tail has less than [minimumCapacity] free. */
  fun writableSegment(minimumCapacity: Int): Segment {
    // For an empty buffer, the first segment links to itself and becomes the head.
    val head = head ?: return SegmentPool.take().also { it.next = it; it.prev = it; this.head = it }
    val tail = head.prev!!
    // E.g. a tail with limit 8000 asked for 300 bytes gives 8300 > 8192, so a fresh segment is
    // pushed after it and becomes the new tail.
    return if (tail.limit + minimumCapacity > 8192) tail.push(SegmentPool.take()) else tail
  }
}

/** Android's socket code fails with this assertion where it should throw an IOException. */
val AssertionError.isAndroidGetsocknameError: Boolean
  get() = cause == null && message?.contains("getsockname failed") == true
