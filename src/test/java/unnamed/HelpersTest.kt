/*
 * Unit tests for this package's helpers: the EventLoop task queue and use counts, the okio-style
 * InputStreamSource and SocketTimeout, the Bouncy Castle ALPN adapter, and small coroutine runners
 * used by flows and paging. Each test builds the helper directly from plain JDK, okio or coroutine
 * objects and checks what it returns or throws.
 */
package unnamed

import androidx.paging.LoadType
import java.io.*
import java.net.*
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.*
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import okhttp3.Protocol
import okio.Timeout
import org.bouncycastle.jsse.BCSSLSocket
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider
import org.junit.Assert.*
import org.junit.Test

class HelpersTest {
  /**
   * shutdown only counts its calls, so the test can see when the loop decides to shut down.
   */
  private class Loop : EventLoop() {
    var shutdowns = 0
    override fun dispatch(context: CoroutineContext, block: Runnable) = TODO()
    override fun shutdown() { shutdowns++ }
  }

  @Test fun eventLoopRunsTasksInOrderAndShutsDownAtZeroUses() {
    val loop = Loop()
    val ran = mutableListOf<Int>()
    // The first task queues a third while it runs, so the queue must accept tasks added mid-run
    // and run them after task 2.
    loop.enqueueTask(Task<Unit> { ran += 1; loop.enqueueTask(Task<Unit> { ran += 3 }) })
    loop.enqueueTask(Task<Unit> { ran += 2 })
    // The first three calls each run one task in queue order and give 0. The fourth finds nothing
    // queued and gives Long.MAX_VALUE.
    assertEquals(listOf(0L, 0L, 0L, Long.MAX_VALUE), List(4) { loop.nextEventTime() })
    assertEquals(listOf(1, 2, 3), ran)

    loop.incrementUseCount(unconfined = true)
    loop.decrementUseCount(unconfined = true)
    assertEquals(0, loop.shutdowns)
    loop.incrementUseCount(unconfined = true)
    loop.incrementUseCount(unconfined = false)
    // isUnconfinedLoopActive is true while an unconfined use is held. It turns false once that use
    // is released, even with a confined use taken later.
    assertTrue(loop.isUnconfinedLoopActive())
    loop.decrementUseCount(unconfined = false)
    assertEquals(0, loop.shutdowns)
    loop.decrementUseCount(unconfined = true)
    assertFalse(loop.isUnconfinedLoopActive())
    loop.decrementUseCount(unconfined = false)
    assertEquals(2, loop.shutdowns)
  }

  /**
   * Segments hold 8192 bytes. The first read of 8000 fills most of the head, the next read of 1000
   * stops at the 192 left in it, and the third starts a new tail with the remaining 808.
   */
  @Test fun inputStreamSourceFillsTheTailSegment() {
    val sink = Buffer()
    val source = InputStreamSource(ByteArrayInputStream(ByteArray(9000) { (it % 251).toByte() }), Timeout())
    assertEquals(8000L, source.read(sink, 8000))
    assertEquals(192L, source.read(sink, 1000))
    assertEquals(808L, source.read(sink, 1000))
    assertEquals(-1L, source.read(sink, 1000))
    val tail = sink.head!!.next!!
    // The tail's first byte is stream byte 8192, whose value is 8192 % 251, so bytes land in
    // order.
    assertEquals(listOf(9000L, 8192, 808, (8192 % 251).toByte()), listOf(sink.size, sink.head!!.limit, tail.limit, tail.data[0]))
    // The segments form a ring, so the tail's next is the head again.
    assertSame(sink.head, tail.next)
  }

  @Test fun inputStreamSourceCountsEndOfStreamAndErrors() {
    val sink = Buffer()
    // A deadline already in the past.
    val late = Timeout().deadlineNanoTime(System.nanoTime() - 1)
    // Asking for 0 bytes returns 0 even though the deadline has passed.
    assertEquals(0L, InputStreamSource(ByteArrayInputStream(ByteArray(1)), late).read(sink, 0))
    // A negative count is rejected. An empty stream gives -1 and leaves the sink with no segment
    // at all.
    assertThrows(IllegalArgumentException::class.java) { InputStreamSource(InputStream.nullInputStream(), Timeout()).read(sink, -1) }
    assertEquals(-1L, InputStreamSource(InputStream.nullInputStream(), Timeout()).read(sink, 1))
    assertNull(sink.head)
    // A stream whose read throws an AssertionError carrying the given message.
    fun failing(message: String) = InputStreamSource(object : InputStream() {
      override fun read() = throw AssertionError(message)
    }, Timeout())
    // An AssertionError saying getsockname failed is turned into an IOException. Any other
    // AssertionError is rethrown as is.
    assertThrows(IOException::class.java) { failing("getsockname failed").read(sink, 1) }
    assertThrows(AssertionError::class.java) { failing("other").read(sink, 1) }
  }

  /**
   * Port 0 takes a free port. The server never writes, so the read blocks until the 50 ms timeout
   * fires.
   */
  @Test(timeout = 10_000) fun socketTimeoutClosesTheSocket() = ServerSocket(0).use { server ->
    val socket = Socket("localhost", server.localPort)
    val timeout = SocketTimeout(socket).apply { timeout(50, TimeUnit.MILLISECONDS) }
    // When the timeout fires, SocketTimeout closes the socket, which breaks the blocked read with
    // a SocketException. withTimeout reports this as a SocketTimeoutException with message timeout
    // and that exception as its cause.
    val e = assertThrows(SocketTimeoutException::class.java) { timeout.withTimeout { socket.getInputStream().read() } }
    assertEquals("timeout", e.message)
    assertTrue(e.cause is SocketException && socket.isClosed)
  }

  @Test fun bcAlpnSocketAdapterSetsAlpnOnBouncyCastleSocketsOnly() {
    // Two unconnected sockets, one from the Bouncy Castle provider and one from the JDK default.
    val bc = SSLContext.getInstance("TLS", BouncyCastleJsseProvider()).apply { init(null, null, SecureRandom()) }
      .socketFactory.createSocket() as SSLSocket
    val jdk = SSLContext.getDefault().socketFactory.createSocket() as SSLSocket
    val protocols = listOf(Protocol.HTTP_1_0, Protocol.HTTP_1_1, Protocol.HTTP_2)
    assertTrue(BcAlpnSocketAdapter.FACTORY.matchesSocket(bc))
    assertFalse(BcAlpnSocketAdapter.FACTORY.matchesSocket(jdk))
    val adapter = BcAlpnSocketAdapter.FACTORY.create(bc)
    // HTTP/1.0 is left out of the ALPN list, so only http/1.1 and h2 are set. The JDK socket
    // passed to the same adapter keeps its empty list.
    adapter.configureTlsExtensions(bc, null, protocols)
    adapter.configureTlsExtensions(jdk, null, protocols)
    assertArrayEquals(arrayOf("http/1.1", "h2"), (bc as BCSSLSocket).parameters.applicationProtocols)
    assertArrayEquals(arrayOf<String>(), jdk.sslParameters.applicationProtocols)
    // No handshake has run, so no protocol has been selected yet.
    assertNull(adapter.getSelectedProtocol(bc))
  }

  @Test fun coroutinesRunTheirBlocks() = runBlocking {
    val got = mutableListOf<Any?>()
    // CollectingCoroutine hands the block the scope it runs in, and the block emits that scope to
    // the collector.
    CollectingCoroutine({ scope, c -> c.emit(scope) }, FlowCollector { got += it }).run(this)
    val job = launch { yield(); got += "job" }
    JobRunner(job).run()
    // A null job must be accepted without throwing.
    JobRunner(null).run()
    val block: suspend (Flow<*>?) -> Any? = { yield(); it!!.first() }
    // The block yields, so the call suspends. suspendCoroutineUninterceptedOrReturn then resumes
    // with the flow's first value.
    got.add(suspendCoroutineUninterceptedOrReturn { FlowBlockCall.call(block as Function2<*, *, *>, flowOf("first"), it) })
    assertEquals(listOf(this, "job", "first"), got)
  }

  @Test fun channelSendCoroutineCollectsAfterUnlocking() = runBlocking {
    val holder = PageFetcherSnapshot.Holder().apply { state.appendGenerationId = 7 }
    val hints = mutableListOf<Any?>()
    // The run must report an APPEND hint carrying the current generation id 7 while the holder's
    // lock is free. It then keeps collecting until the channel ends.
    val job = launch { ChannelSendCoroutine(PageFetcherSnapshot<Any, Any>(holder) { type, id -> hints.addAll(listOf(type, id, holder.lock.isLocked)) }).run() }
    yield()
    assertEquals(listOf(LoadType.APPEND, 7, false), hints)
    // Closing the generation channel ends the collection, so join returns.
    holder.state.appendGenerationIds.close()
    job.join()
    // A state whose channel getter throws: the exception must escape the run and the lock must not
    // stay held.
    val failing = PageFetcherSnapshot.Holder(state = object : PageFetcherSnapshot.State() {
      override val appendGenerationIds: Channel<Int> get() = throw IllegalStateException()
    })
    assertTrue(runCatching { ChannelSendCoroutine(PageFetcherSnapshot<Any, Any>(failing) { _, _ -> }).run() }.exceptionOrNull() is IllegalStateException)
    assertFalse(failing.lock.isLocked)
  }
}
