package work.starlings.android.workspace.team

import work.starlings.contracts.ThreadMessageWire

/** Only subject threads accept message replies. */
internal val ThreadAddress.supportsMessageReplies: Boolean
    get() = target is ThreadTarget.Subject

/** The subject a decision applies to, or null for other thread targets. */
internal val ThreadAddress.decisionSubject: ThreadTarget.Subject?
    get() = target as? ThreadTarget.Subject

/**
 * "Save as Quick note" is offered only on the user's own non-event messages
 * that have text.
 */
internal val ThreadMessageWire.offersSaveAsQuickNote: Boolean
    get() = isMine && !isEvent() && text.isNotEmpty()
