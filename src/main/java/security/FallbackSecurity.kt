/*
 * Builds a TLS 1.2 socket factory on the platform's default trust manager. Initialising it with a
 * null keystore loads the system's trusted certificates, and no other trust is added.
 */
package security

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * The socket factory RestClient retries with on old Android versions after a certificate path
 * failure: TLS 1.2 over the device's trusted roots.
 */
object FallbackSecurity {
    @JvmStatic
    fun create(): SSLSocketFactory {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(null as KeyStore?)
        return SSLContext.getInstance("TLSv1.2").apply { init(null, trust.trustManagers, null) }.socketFactory
    }
}
