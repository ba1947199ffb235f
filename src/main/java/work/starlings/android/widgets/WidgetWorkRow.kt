package work.starlings.android.widgets

// A widget row; [path] is the link the row opens.
data class WidgetWorkRow(val id: String, val title: String, val subjectTitle: String?, val overdue: Boolean, val path: String)
