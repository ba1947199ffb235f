package work.starlings.android.workspace

import work.starlings.android.workspace.docs.DocsSelection

/** The sheet state of the doc workspace: the current selection and whether the link picker is shown. */
internal data class DocsSheet(val selection: DocsSelection?, val link: Boolean)
