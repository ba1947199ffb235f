package work.starlings.android.keep

/**
 * The vault icon catalogue. A vault's icon is a symbol name.
 */
object KeepVaultIcon {
  /** Default for a vault whose icon is unset or empty. */
  const val DEFAULT = "lock.square.stack"

  /** The symbols offered for a vault. */
  val choices = listOf(
    DEFAULT,
    "folder",
    "building.2",
    "person.2",
    "globe",
    "server.rack",
    "cloud",
    "creditcard",
    "envelope",
    "key",
    "terminal",
    "antenna.radiowaves.left.and.right",
    "megaphone",
    "cart",
    "banknote",
    "shippingbox",
  )

  /** The symbol for a vault, falling back to the default when unset or empty. */
  fun symbol(icon: String?): String = icon?.takeIf { it.isNotEmpty() } ?: DEFAULT
}
