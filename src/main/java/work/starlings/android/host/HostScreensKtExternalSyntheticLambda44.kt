package work.starlings.android.host
