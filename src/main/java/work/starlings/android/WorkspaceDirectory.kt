/*
 * Looks up a workspace from a typed address by fetching a JSON descriptor at a fixed path on that
 * origin, then builds a StarlingsWorkspace from it. lookUp drives read, canonicalOrigin and the
 * companion's workspace builder, then lets verifiedHosts re-read each listed alias and keep only
 * those whose own descriptor names the same canonical web origin. markData separately downloads
 * the workspace's mark image, limited by status, type and size. Lookup failures reach callers as
 * WorkspaceLookupError kinds chosen in read.
 */
package work.starlings.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import work.starlings.contracts.WorkspaceDescriptor
import work.starlings.contracts.wireJson

/** Reads the small public descriptor. It never sends tokens to the workspace. */
class WorkspaceDirectory(
    private val online: () -> Boolean = { true },
    private val development: Boolean = false,
) {
    // Redirects are followed here, so read and markData compare the final request URL's origin
    // with the expected one to reject a redirect to another origin; the ten-second limit covers
    // the whole call.
    private val http = OkHttpClient.Builder()
        .followRedirects(true)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Resolves, follows a redirect, and accepts only a reciprocated canonical origin. */
    suspend fun lookUp(input: String): StarlingsWorkspace = withContext(Dispatchers.IO) {
        // A null from the address normalizer means the input could not form an origin.
        val entered = WorkspaceAddress.origin(input, development)
            ?: throw WorkspaceLookupError(WorkspaceLookupError.Kind.INVALID_ADDRESS)
        val firstDescriptor = read(entered)
        val first = canonicalOrigin(firstDescriptor.webOrigin) ?: throw notFound()
        // When the descriptor names a different canonical origin, that origin is fetched too and
        // must name itself. For example, a.example naming b.example is accepted only if
        // b.example's descriptor also says b.example.
        val descriptor = if (first != entered) {
            read(first)
                .also { if (canonicalOrigin(it.webOrigin) != first) throw notFound() }
        } else firstDescriptor
        val workspace = workspace(descriptor, development) ?: throw notFound()
        // Only reciprocated hosts reach linkHosts; the built workspace's own value is replaced.
        workspace.copy(linkHosts = verifiedHosts(descriptor))
    }

    private fun verifiedHosts(descriptor: WorkspaceDescriptor): List<String> {
        val canonical = canonicalOrigin(descriptor.webOrigin) ?: return emptyList()
        val verified = mutableListOf<String>()
        // Candidates are the public web origin plus at most eight aliases, so verification costs
        // at most nine extra fetches.
        for (candidate in listOf(descriptor.publicWebOrigin).plus(descriptor.aliases.orEmpty().take(8))) {
            // A host counts only if its own descriptor points back to the canonical web origin.
            val origin = canonicalOrigin(candidate) ?: continue
            // Duplicates and the canonical origin itself are skipped, so neither is fetched or
            // listed.
            if (origin in verified || origin == canonical) continue
            // A failing fetch drops just this candidate instead of failing the whole lookup.
            val reciprocal = runCatching { read(origin) }.getOrNull() ?: continue
            if (canonicalOrigin(reciprocal.webOrigin) == canonical) verified += origin
        }
        return verified
    }

    private fun read(origin: String): WorkspaceDescriptor {
        val request = Request.Builder().url("$origin$DESCRIPTOR_PATH")
            .header("Accept", "application/json")
            .build()
        val body = try {
            http.newCall(request).execute().use { response ->
                if (response.code != 200 || WorkspaceAddress.originOf(response.request.url.toString()) != origin) throw notFound()
                val source = response.body ?: throw notFound()
                val bytes = source.bytes()
                if (bytes.size > 64 * 1024) throw notFound()
                bytes.decodeToString()
            }
        } catch (error: WorkspaceLookupError) {
            throw error
        } catch (error: IOException) {
            throw WorkspaceLookupError(
                if (isUnreachable(error)) WorkspaceLookupError.Kind.UNREACHABLE
                else WorkspaceLookupError.Kind.NOT_FOUND
            )
        }
        // Any decoding failure becomes null, and only version 1 is accepted.
        val descriptor = runCatching { wireJson.decodeFromString(WorkspaceDescriptor.serializer(), body) }.getOrNull()
        if (descriptor?.version == DESCRIPTOR_VERSION) return descriptor
        // A rejected body still gets the update-request check before falling back to not found.
        if (asksForUpdate(body)) throw WorkspaceLookupError(WorkspaceLookupError.Kind.UPDATE_REQUIRED)
        throw notFound()
    }

    /** Fetches the workspace's own small PNG/SVG mark. */
    suspend fun markData(workspace: StarlingsWorkspace): ByteArray? = withContext(Dispatchers.IO) {
        // A mark is only fetched from the workspace's own web origin.
        val mark = workspace.markUrl?.takeIf {
            WorkspaceAddress.originOf(it) == workspace.webOrigin
        } ?: return@withContext null
        // Any exception during the download yields null.
        runCatching {
            val request = Request.Builder().url(mark).build()
            http.newCall(request).execute().use { response ->
                val body = response.body
                val mimeType = body?.contentType()?.let { "${it.type}/${it.subtype}" }
                val length = body?.contentLength() ?: -1L
                if (WorkspaceAddress.originOf(response.request.url.toString()) != workspace.webOrigin) return@use null
                // This first check uses the declared length, which is -1 when unknown and so
                // passes the size limit.
                if (!markAccepted(response.code, mimeType, length)) return@use null
                val source = body?.byteStream() ?: return@use null
                val streamed = source.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    // Reading stops once the output exceeds the maximum, so at most one extra
                    // buffer is read; the recheck below then rejects the oversized result.
                    while (output.size() <= Contracts.WORKSPACE_MARK_MAX_BYTES) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                if (markAccepted(response.code, mimeType, streamed.size.toLong())) streamed else null
            }
        }.getOrNull()
    }

    // An offline device counts as unreachable whatever the exception type.
    private fun isUnreachable(error: IOException): Boolean =
        !online() || error is ConnectException || error is SocketTimeoutException ||
            error is NoRouteToHostException || error is InterruptedIOException

    // Null when either extracting the origin or normalizing it with the development flag fails.
    private fun canonicalOrigin(value: String): String? =
        WorkspaceAddress.originOf(value)?.let { WorkspaceAddress.origin(it, development) }

    private fun notFound() = WorkspaceLookupError(WorkspaceLookupError.Kind.NOT_FOUND)

    companion object {
        const val DESCRIPTOR_VERSION = 1L
        const val DESCRIPTOR_PATH = "/.well-known/meet"

        fun markAccepted(status: Int, mimeType: String?, length: Long): Boolean =
            status == 200 && mimeType?.lowercase(Locale.ROOT) in setOf("image/png", "image/svg+xml") && length <= Contracts.WORKSPACE_MARK_MAX_BYTES

        fun workspace(descriptor: WorkspaceDescriptor, development: Boolean = false): StarlingsWorkspace? {
            // A version other than 1 yields null.
            if (descriptor.version != DESCRIPTOR_VERSION) return null
            fun canonical(origin: String): String? =
                WorkspaceAddress.originOf(origin)?.let { WorkspaceAddress.origin(it, development) }
            // Missing web or API origins and blank names make the whole result null, while an
            // off-origin mark URL or missing public origin only leaves that field null; names are
            // trimmed and cut to 80 characters, and domains are trimmed, lowercased and emptied
            // entries removed.
            return StarlingsWorkspace(
                webOrigin = canonical(descriptor.webOrigin) ?: return null,
                apiOrigin = canonical(descriptor.apiOrigin) ?: return null,
                name = descriptor.name.trim().takeIf { it.isNotEmpty() }?.take(80) ?: return null,
                markUrl = descriptor.brand.markUrl?.takeIf {
                    WorkspaceAddress.originOf(it) == canonical(descriptor.webOrigin)
                },
                publicWebOrigin = canonical(descriptor.publicWebOrigin),
                domains = descriptor.identity.domains.map { it.trim().lowercase(Locale.ROOT) }.filter(String::isNotEmpty),
            )
        }

        /** `version > 1` あるいは `min_client.android > 自分` を更新要求とみなす。 */
        fun asksForUpdate(body: String, installed: String = UpdateRecommendation.installedVersion): Boolean {
            // A body that is not a JSON object never asks for an update.
            val root = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return false
            // A version above 1, such as 2, counts as an update request.
            if (runCatching { root["version"]?.jsonPrimitive?.intOrNull }.getOrNull()?.let { it > DESCRIPTOR_VERSION } == true) return true
            // The Android minimum, or null when absent, is compared with the installed version by
            // UpdateRecommendation.isBelow.
            val required = runCatching { root["min_client"]?.jsonObject?.get("android")?.jsonPrimitive?.contentOrNull }
                .getOrNull()
            return UpdateRecommendation.isBelow(required, installed)
        }
    }
}
