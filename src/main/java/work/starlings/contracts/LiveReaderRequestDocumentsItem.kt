/*
 * Serializable document entry: ref and title are required, while excerpt defaults to null.
 */
package work.starlings.contracts

import kotlinx.serialization.Serializable

@Serializable
data class LiveReaderRequestDocumentsItem(
  val ref: String,
  val title: String,
  val excerpt: String? = null,
)
