package work.starlings.android

/** Image size cap (2 MiB). */
private const val MAX_IMAGE_BYTES = 2L * 1024 * 1024
