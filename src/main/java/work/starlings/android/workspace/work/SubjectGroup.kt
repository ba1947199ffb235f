/*
 * Five subject groups, each carrying the lowercase string used for it on the wire.
 */
package work.starlings.android.workspace.work

enum class SubjectGroup(val wire: String) {
    ENVISIONING("envisioning"),
    CLIENTS("clients"),
    PARTNERS("partners"),
    EVENTS("events"),
    SALES("sales"),
}
