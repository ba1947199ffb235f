package work.starlings.android

/**
 * Holds the values that Contracts re-exports, so changing a value here also changes what Contracts
 * exposes.
 */
object Deployment {
    /** Served meeting origin and host, workspace host suffix, and the
     * legacy worker host. */
    const val PUBLIC_WEB_ORIGIN = "https://tenant.workspace.example"
    const val SERVED_WEB_ORIGIN = "https://tenant.workspace.example"
    /**
     * This is SERVED_WEB_ORIGIN without its scheme, and it ends with WORKSPACE_HOST_SUFFIX. Keep
     * the three in step.
     */
    const val SERVED_WEB_HOST = "tenant.workspace.example"
    const val WORKSPACE_HOST_SUFFIX = "workspace.example"
    const val LEGACY_WORKER_HOST = "meet.tenant.workers.example"

    /** Keep worker host. */
    const val KEEP_WORKER_HOST = "keep-tenant.workspace.example"

    /** PRF salt label for Keep access keys. */
    const val KEEP_PRF_SALT_LABEL = "keep.org.example/prf/v1"

    /** Core API origin. */
    const val CORE_API_ORIGIN = "https://core.org.example"

    /** The organisation's own website origin. */
    const val ORG_WWW_ORIGIN = "https://www.org.example"

    /** Signals origin and the CRM capture address. */
    const val SIGNALS_ORIGIN = "https://signals.org.example"
    const val CRM_CAPTURE_ADDRESS = "cc@org.example"

    /** Docs origin. */
    const val DOCS_ORIGIN = "https://docs-tenant.workspace.example"

    /** Public product site origin, distinct from [DOCS_ORIGIN]. */
    const val PRODUCT_SITE_ORIGIN = "https://product.example"

    /** Identity-domain allowlist for caption authority. */
    val IDENTITY_DOMAINS: List<String> = listOf("org.example", "org-io.example")
}
