package work.starlings.android.api

/**
 * The mutations the app may send, each with its wire name.
 */
enum class SnapshotWrite(val wire: String) {
  /** Open a thread's session. */
  THREAD_OPEN("thread.open"),

  /** Send a message. */
  THREAD_MESSAGE("thread.message"),

  /** Change a thread's state. */
  THREAD_STATE("thread.state"),

  /** Resolve an attention item. */
  ATTENTION_RESOLVE("attention.resolve"),

  /** Resolve a comment. */
  COMMENT_RESOLVE("comment.resolve"),

  /** Save a quick note. */
  QUICK_NOTE_WRITE("quickNote.write"),

  /** Create a task. */
  TASK_CREATE("task.create"),

  /** Mutate a task. */
  TASK_UPDATE("task.update"),

  /** Write an issue, create or mutate. */
  ISSUE_WRITE("issue.write"),

  /** Set a GitHub login mapping. */
  GITHUB_LOGIN_SET("githubLogin.set"),

  /**
   * Create or patch a subject.
   */
  SUBJECT_WRITE("subject.write"),

  /**
   * Set or clear owner state on a subject.
   */
  SUBJECT_STATE_SET("subjectState.set"),

  /**
   * Write the whole work-preferences object.
   */
  WORK_PREFERENCES_SET("workPreferences.set"),

  /**
   * Set a favorite.
   */
  FAVORITE_SET("favorite.set"),

  /**
   * Write one CRM interaction.
   */
  INTERACTION_WRITE("interaction.write"),
}
