package work.starlings.android.workspace.team

/** The composer's markdown aids, in menu order: the inline marks, then the block marks. */
enum class FormatAction {
    BOLD, ITALIC, STRIKETHROUGH, INLINE_CODE, LINK, BULLETED_LIST, NUMBERED_LIST, QUOTE, CODE_BLOCK,
}
