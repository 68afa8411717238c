package com.mivorio.dev137436.app217046;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{

	/**
	 * Per thread, so one thread's transaction state never shows through on another.
	 */
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
