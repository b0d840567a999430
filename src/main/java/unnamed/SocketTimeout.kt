/*
 * Okio async timeout tied to one socket: when the deadline passes, timedOut closes the socket so
 * blocked reads and writes fail, and newTimeoutException reports a SocketTimeoutException.
 */
package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger
import okio.AsyncTimeout

private val logger = Logger.getLogger(SocketTimeout::class.java.name)

class SocketTimeout(private val socket: Socket) : AsyncTimeout() {

    // The message is always "timeout"; the cause is chained only when one is supplied.
    override fun newTimeoutException(cause: IOException?) = SocketTimeoutException("timeout").apply {
        if (cause != null) initCause(cause)
    }

    // Close failures are logged and swallowed, so the timeout callback never throws an Exception.
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // AssertionErrors rejected by isAndroidGetsocknameError are rethrown; accepted ones are logged.
            if (!e.isAndroidGetsocknameError) throw e
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
