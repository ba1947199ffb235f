package work.starlings.android.core

import kotlinx.serialization.Serializable

/**
 * A `{"data": …}` envelope around a single value.
 */
@Serializable
data class CoreDataEnvelope<T>(val data: T) {
    /**
     * Uses data's own toString, so a wrapped credential still omits its token.
     */
    override fun toString() = "CoreDataEnvelope(data=$data)"
}
