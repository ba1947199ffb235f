package work.starlings.android.workspace.work
