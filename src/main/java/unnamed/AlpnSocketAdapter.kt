/*
 * Declares how the TLS code sets and reads ALPN protocols on sockets. Factories pick the sockets
 * they handle. BouncyCastle availability is checked once, and protocol lists are turned into ALPN
 * names.
 */
package unnamed

import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider

/** Sets and reads the ALPN protocols of the TLS sockets it supports. */
interface AlpnSocketAdapter {
  fun isSupported(): Boolean

  fun isBcSocket(sslSocket: SSLSocket): Boolean

  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  fun configureTlsExtensions(sslSocket: SSLSocket, serverName: String?, protocols: List<Protocol>)
}

/** Makes an [AlpnSocketAdapter] for the sockets it matches. */
interface SocketAdapterFactory {
  fun matchesSocket(sslSocket: SSLSocket): Boolean

  fun create(sslSocket: SSLSocket): AlpnSocketAdapter
}

object BouncyCastleSupport {
  /** Whether the BouncyCastle TLS provider is on the class path. */
  val isAvailable = try {
    // Naming the class literal forces the class to load; when the provider is absent this throws,
    // which the catch turns into false.
    BouncyCastleJsseProvider::class.java
    true
  } catch (e: NoClassDefFoundError) {
    false
  }
}

object ProtocolNames {
  /** The ALPN names of [protocols]; HTTP/1.0 has none. */
  fun convert(protocols: List<Protocol>) = protocols.filter { it != Protocol.HTTP_1_0 }.map { it.toString() }
}
