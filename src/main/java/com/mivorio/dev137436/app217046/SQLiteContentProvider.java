package com.mivorio.dev137436.app217046;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs every insert, update and delete in an SQLite transaction: a single call in its own, a
 * batch all in one. Change notifications wait until the transaction commits, so
 * observers are told once, and never about changes that were rolled back.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{

	/**
	 * Per thread, so one thread's transaction state never shows through on another.
	 */
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

	/**
	 * URIs changed inside this thread's open transaction, notified after it commits.
	 */
	private final ThreadLocal<Set<Uri>> changedUris = new ThreadLocal<Set<Uri>>();

	private SQLiteOpenHelper openHelper;

	protected abstract SQLiteOpenHelper createDatabaseHelper();

	protected abstract Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values);

	protected abstract int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values,
			String selection, String[] selectionArgs);

	protected abstract int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs);

	@Override
	public boolean onCreate()
	{
		openHelper = createDatabaseHelper();
		return true;
	}

	protected final SQLiteOpenHelper getDatabaseHelper()
	{
		return openHelper;
	}

	/**
	 * Subclasses call this for each URI whose data they changed.
	 */
	protected final void postNotifyChange(Uri uri)
	{
		Set<Uri> uris = changedUris.get();
		if (uris == null) {
			uris = new LinkedHashSet<Uri>();
			changedUris.set(uris);
		}
		uris.add(uri);
	}

	private boolean isTransactionActive()
	{
		return Boolean.TRUE.equals(transactionActive.get());
	}

	private SQLiteDatabase beginTransaction()
	{
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		transactionActive.set(Boolean.TRUE);
		return db;
	}

	private void endTransaction(SQLiteDatabase db, boolean successful)
	{
		try {
			if (successful)
				db.setTransactionSuccessful();
			db.endTransaction();
		} finally {
			transactionActive.set(Boolean.FALSE);
			Set<Uri> uris = changedUris.get();
			changedUris.remove();
			if (successful && uris != null) {
				for (Uri uri : uris)
					getContext().getContentResolver().notifyChange(uri, null);
			}
		}
	}

	private interface Work<T>
	{
		T run(SQLiteDatabase db);
	}

	/**
	 * Runs work inside this thread's open transaction (a batch), or else in one of its own.
	 */
	private <T> T inTransaction(Work<T> work)
	{
		if (isTransactionActive())
			return work.run(openHelper.getWritableDatabase());

		SQLiteDatabase db = beginTransaction();
		boolean successful = false;
		try {
			T result = work.run(db);
			successful = true;
			return result;
		} finally {
			endTransaction(db, successful);
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values)
	{
		return inTransaction(new Work<Uri>() {
			@Override
			public Uri run(SQLiteDatabase db)
			{
				return insertInTransaction(db, uri, values);
			}
		});
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs)
	{
		return inTransaction(new Work<Integer>() {
			@Override
			public Integer run(SQLiteDatabase db)
			{
				return updateInTransaction(db, uri, values, selection, selectionArgs);
			}
		});
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs)
	{
		return inTransaction(new Work<Integer>() {
			@Override
			public Integer run(SQLiteDatabase db)
			{
				return deleteInTransaction(db, uri, selection, selectionArgs);
			}
		});
	}

	/**
	 * All operations in one transaction: either every one is applied or none.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException
	{
		SQLiteDatabase db = beginTransaction();
		boolean successful = false;
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			successful = true;
			return results;
		} finally {
			endTransaction(db, successful);
		}
	}
}
