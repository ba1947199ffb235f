/*
 * Stand-in for the web pages elsewhere that links in the workspace point at (a link saved in Docs,
 * sent in a Team message or in a call's chat): a small https server on 127.0.0.1 (okhttp's
 * mockwebserver3) with a certificate of its own, in memory, serving each page a run places as HTML
 * whose title, og:title, og:image and og:image:alt name its title and picture, and the picture beside
 * it. The service's page readers read it with [reader], which trusts that certificate.
 */
package work.starlings.stubs.web

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

class WebPages(port: Int = 0) : AutoCloseable {
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private val server = MockWebServer()
    /** The pages by path: each one's title and picture (a PNG), if it has one. */
    private val pages = ConcurrentHashMap<String, Pair<String, ByteArray?>>()

    /** A client that reads these pages, and the pages the platform trusts. */
    val reader: OkHttpClient = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).addPlatformTrustedCertificates().build()
        .let { OkHttpClient.Builder().sslSocketFactory(it.sslSocketFactory(), it.trustManager).callTimeout(10, TimeUnit.SECONDS).build() }

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request.url.encodedPath)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** Serves a page titled [title] (with [picture], a PNG) at /[name] and returns its address. */
    fun place(name: String, title: String, picture: ByteArray?): String {
        pages["/$name"] = title to picture
        return "https://127.0.0.1:${server.port}/$name"
    }

    private fun answer(path: String): MockResponse {
        val (title, picture) = pages[path.removeSuffix(".png")] ?: return MockResponse.Builder().code(404).build()
        if (path.endsWith(".png")) {
            return picture?.let { MockResponse.Builder().setHeader("content-type", "image/png").body(Buffer().write(it)).build() }
                ?: MockResponse.Builder().code(404).build()
        }
        val image = picture?.let { """<meta property="og:image" content="$path.png"><meta property="og:image:alt" content="Picture of $title">""" }.orEmpty()
        return MockResponse.Builder().setHeader("content-type", "text/html; charset=utf-8")
            .body("""<html><head><title>$title</title><meta property="og:title" content="$title">$image</head><body><h1>$title</h1></body></html>""")
            .build()
    }

    override fun close() = server.close()
}
