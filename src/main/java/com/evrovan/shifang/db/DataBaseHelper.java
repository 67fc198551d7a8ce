/*
 * Singleton SQLite helper for the storage table, together with a small async runner: query hands
 * SQL to an AsyncTask that reads or writes on a background thread and reports back through
 * Callback on the main thread. init must run before getInstance, which returns null until then.
 */
package com.evrovan.shifang.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public class DataBaseHelper extends SQLiteOpenHelper {

	public final static String DEFAULT_TABLENAME_STORAGE = "storage";
	public final static String DEFAULT_DBNAME = "shifang.db";
	/**
	 * Raising this version makes onUpgrade drop and recreate the table, which discards every
	 * stored row.
	 */
	public final static int DEFAULT_VERSION = 10;

	private static DataBaseHelper dataBaseHelper;

	private DataBaseHelper(Context context, String name,
			CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	private DataBaseHelper(Context context, String name,
			CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	private DataBaseHelper(Context context, String name) {
		this(context, name, null, DEFAULT_VERSION);
	}

	private DataBaseHelper(Context context) {
		this(context, DEFAULT_DBNAME, null, DEFAULT_VERSION);
	}

	public static void init(Context context) {
		dataBaseHelper = new DataBaseHelper(context);
	}

	public static DataBaseHelper getInstance() {
		return dataBaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createsql ="create table storage (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type INT NOT NULL ,match_id VARCHAR(255) NOT NULL ,content TEXT NOT NULL ,image VARCHAR(255) NOT NULL,timestamp INT4 NOT NULL)";
		// With this unique index on match_id, a second insert using the same match id fails with a
		// constraint error, which the write path skips.
		String createIndex ="create unique index if not exists match_id_index on storage (match_id)";
		db.execSQL(createsql);
		db.execSQL(createIndex);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String dropsql = "drop table if exists storage";
		db.execSQL(dropsql);
		onCreate(db);
	}

	/**
	 * requestID also selects the mode: READ (0) runs sql[0] as a query, and any other value runs
	 * every statement as a write; the same id is passed back to the callback.
	 */
	public void query(int requestID, Callback callback, String[] sql) {
		AsyncDataBaseOperator task = new AsyncDataBaseOperator(requestID,callback, sql, this);
		task.execute();
	}

    final public static int READ = 0;
    final public static int WRITE = 1;

	public interface Callback {
		void onSuccess(int requestID,Object result);
	}

	private static class AsyncDataBaseOperator extends
			AsyncTask<Object, Object, Object> {

		private int requestID;

		private DataBaseHelper dataBaseHelper;

		private Callback callback;

		private String[] sql;

		public AsyncDataBaseOperator(int requestID,Callback callback, String[] sql,
				DataBaseHelper dataBaseHelper) {
			this.requestID = requestID;
			this.callback = callback;
			this.sql = sql;
			this.dataBaseHelper = dataBaseHelper;
		}

		@Override
		protected void onPostExecute(Object obj) {
			super.onPostExecute(obj);
			// This runs on the main thread. For a read the result is an open Cursor that the
			// callback now holds; for a write it is null.
			callback.onSuccess(requestID,obj);
		}

		@Override
		protected Object doInBackground(Object... params) {
		    Cursor cursor=null;
            if(requestID == READ){
                SQLiteDatabase db = dataBaseHelper
                        .getReadableDatabase();
                cursor = db.rawQuery(sql[0], null);
            }else{
                SQLiteDatabase db = dataBaseHelper
                        .getWritableDatabase();
                // Statements run one at a time with no transaction, so earlier ones stay applied
                // when a later one fails; errors other than constraint violations end the loop and
                // propagate out of the task.
                for(String q: sql){
                    try{
                        db.execSQL(q);
                    }catch (SQLiteConstraintException e){
                        // statements violating the unique match_id index are skipped
                        ;
                    }
                }
            }
			return cursor;
		}
	}

}
