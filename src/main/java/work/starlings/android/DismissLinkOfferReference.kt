/*
 * Wraps StarlingsApp.dismissLinkOffer as a no-argument function value for callers.
 */
package work.starlings.android

internal class DismissLinkOfferReference(private val app: StarlingsApp) : () -> Unit {
  override fun invoke() {
    app.dismissLinkOffer()
  }
}
