package unnamed

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

class SocketTimeout(private val socket: Socket) : e5() {

    override fun j(cause: IOException?) = SocketTimeoutException("timeout").apply {
        if (cause != null) initCause(cause)
    }

    override fun k() {
        try {
            // Close failures are logged rather than propagated.
            socket.close()
        } catch (e: Exception) {
            x90.a.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // AssertionErrors rejected by tx.j are rethrown; accepted ones are logged.
            if (!tx.j(e)) throw e
            x90.a.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
