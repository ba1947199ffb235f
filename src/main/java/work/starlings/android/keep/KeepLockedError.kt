/*
 * Exception carrying a fixed message, raised when the keep is locked.
 */
package work.starlings.android.keep

class KeepLockedError : Exception("Keep is locked.")
