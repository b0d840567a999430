/*
 * Provides ALPN for BouncyCastle JSSE sockets. The factory matches only a BCSSLSocket, and only
 * while BouncyCastle is available. configureTlsExtensions writes the offered protocol names into
 * the socket's parameters. getSelectedProtocol reads back the name that was negotiated.
 */
package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.bouncycastle.jsse.BCSSLSocket

/*
 * Support for ALPN when using the BouncyCastle TLS implementation
 */
internal class BcAlpnSocketAdapter : AlpnSocketAdapter {
  override fun isSupported(): Boolean = BouncyCastleSupport.isAvailable

  override fun isBcSocket(sslSocket: SSLSocket): Boolean = sslSocket is BCSSLSocket

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // This cast is unchecked, so a socket that is not a BCSSLSocket throws here.
    val socket = sslSocket as BCSSLSocket
    val alpnResult = socket.applicationProtocol

    // A null or empty result is reported as null, meaning no protocol was negotiated.
    return if (alpnResult == null || alpnResult == "") {
      null
    } else {
      alpnResult
    }
  }

  override fun configureTlsExtensions(
    sslSocket: SSLSocket,
    serverName: String?,
    protocols: List<Protocol>
  ) {
    if (isBcSocket(sslSocket)) {
      val socket = sslSocket as BCSSLSocket
      // serverName is not used here; only the protocol list is applied, and the parameters are set
      // back on the socket.
      val parameters = socket.parameters
      parameters.applicationProtocols = ProtocolNames.convert(protocols).toTypedArray()
      socket.parameters = parameters
    }
  }

  companion object {
    val FACTORY: SocketAdapterFactory = object : SocketAdapterFactory {
      // This checks library availability as well as the socket type before an adapter is created.
      override fun matchesSocket(sslSocket: SSLSocket): Boolean =
        BouncyCastleSupport.isAvailable && sslSocket is BCSSLSocket

      override fun create(sslSocket: SSLSocket): AlpnSocketAdapter = BcAlpnSocketAdapter()
    }
  }
}
