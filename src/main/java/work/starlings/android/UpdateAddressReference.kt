/*
 * Passes each address string it receives straight to AddWorkspaceFlow.updateAddress.
 */
package work.starlings.android

internal class UpdateAddressReference(private val flow: AddWorkspaceFlow) :
    (String) -> Unit {
  override fun invoke(address: String) {
    flow.updateAddress(address)
  }
}
