/*
 * Shares one process-wide SQLite connection between callers by counting them: openDatabase opens
 * it on the first claim, and close shuts it when the count returns to zero, so each open needs a
 * matching close. initialize sets up the helper and stores once, and getInstance runs it lazily
 * with the application context.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

import atm.AtmDatabase;
import branch.BranchRepository;
import app.city.CacheStore;
import lt.lanlelin.luminor.AppContext;
import lt.lanlelin.luminor.storage.StorageManager;
import lt.lanlelin.luminor.utils.ErrorLogger;

public class DatabaseManager {

	private static final String TAG = "DatabaseManager";
	private static final boolean DEBUG = false;
	
	private static DatabaseManager instance;
	private static DatabaseHandler helper;
	/**
	 * Number of openDatabase calls not yet matched by close; database is only open while this is
	 * above zero.
	 */
	private AtomicInteger referenceCount = new AtomicInteger();
	private SQLiteDatabase database;

	private static StorageManager storageManager;
	
	public static synchronized DatabaseManager getInstance(){
		if (instance == null) {
			initialize(AppContext.getInstance().getApplicationContext());
		}
		return instance;
	}

	public static synchronized void initialize(Context context) {
		if (instance == null) {
			instance = new DatabaseManager();
			helper = new DatabaseHandler(context);

			try {
				// first start: create the database, then replace it with the bundled copy
				if (!helper.databaseFileExists()) {
					helper.getWritableDatabase();
					helper.close();
					helper.copyDatabaseFromAssets();

					helper.getWritableDatabase();
					helper.close();
				}
			} catch (Exception e) {
				// drop the partly written copy; the database is made again, empty, when first opened
				ErrorLogger.getInstance().logError(e);
				helper.close();
				context.deleteDatabase(helper.getDatabaseName());
			}

			storageManager = new StorageManager(context);
		}

	}

	// the shared database is closed when the last user releases it
	public synchronized void close() {

		// With two users, the first close takes the count from 2 to 1 and leaves the connection
		// open; the second takes it to 0 and closes it.
		if (referenceCount.decrementAndGet() == 0) {
			database.close();
		}
	}
	
	public AtmDatabase getReadStore() {
		return storageManager.getAtmDao();
	}
	
	public BranchRepository getWriteStore() {
		return storageManager.getBranchDao();
	}
	
	public CacheStore getCacheStore() {
		return storageManager.getCacheStore();
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the caller that raises the count from 0 to 1 opens the connection; later callers
		// reuse it.
		if (referenceCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}

		return database;
	}

}
