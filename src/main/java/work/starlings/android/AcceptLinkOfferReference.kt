/*
 * Wraps StarlingsApp.acceptLinkOffer as a no-argument function value for callers.
 */
package work.starlings.android

internal class AcceptLinkOfferReference(private val app: StarlingsApp) : () -> Unit {
  override fun invoke() {
    app.acceptLinkOffer()
  }
}
