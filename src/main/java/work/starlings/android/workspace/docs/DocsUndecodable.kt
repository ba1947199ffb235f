package work.starlings.android.workspace.docs

/** Docs returned a body the wire decoder cannot parse. */
class DocsUndecodable(type: String, cause: Throwable) :
    Exception("Docs returned an invalid response ($type).", cause)
