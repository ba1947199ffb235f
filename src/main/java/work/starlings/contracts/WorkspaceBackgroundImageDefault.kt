/*
 * Describes the image kind of workspace background default, with one mode field that defaults to
 * IMAGE, the only entry in the mode's known list.
 */
package work.starlings.contracts

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is part of the experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class WorkspaceBackgroundImageDefault(
    // Always written, even when it equals the default.
    @EncodeDefault
    val mode: WorkspaceBackgroundImageDefaultMode = WorkspaceBackgroundImageDefaultMode.IMAGE
) : WorkspaceBackgroundDefault
