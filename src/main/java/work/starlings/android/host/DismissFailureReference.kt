package work.starlings.android.host

/** A reference to [HostOfferWatch.dismissFailure] on [watch]. */
internal fun dismissFailureReference(watch: HostOfferWatch): () -> Unit = watch::dismissFailure
