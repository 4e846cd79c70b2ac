/*
 * Implements the Room database for four tables: atm and branch, plus one opening-hours table for
 * each. createOpenHelper hands a RoomOpenHelper delegate to the configured SQLite factory. That
 * delegate creates tables on a new file, validates them on an existing file, and on every open
 * enables foreign keys and starts the invalidation tracker. The tracker watches the same four
 * table names, and clearAllTables empties them inside one transaction. The two DAO getters create
 * their implementations lazily and pass this database into them, so every DAO shares the one open
 * helper and its connection.
 */
package lt.lanlelin.luminor.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lt.lanlelin.luminor.storage.atm.AtmDao;
import lt.lanlelin.luminor.storage.atm.AtmDaoImpl;
import lt.lanlelin.luminor.storage.branch.BranchDao;
import lt.lanlelin.luminor.storage.branch.BranchDaoImpl;

/**
 * Generated database for the atm and branch tables, each with its own opening-hours table. The
 * CREATE statements, the validation in onValidateSchema and the identity hash must all change together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached ATM DAO, set on the first getAtmDao call; it is volatile so the unlocked null check in
  // the getter sees an instance that another thread has fully published.
  private volatile AtmDao _atmDao;

  // Cached branch DAO, filled lazily by getBranchDao under the same rules as the ATM field.
  private volatile BranchDao _branchDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate declares schema version 2; the first string passed after it equals the identity
    // hash that createAllTables writes into room_master_table, and RoomOpenHelper compares the two
    // when it opens an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // ATM rows are keyed by a text id, and every column is NOT NULL, so inserts with a missing
        // field fail instead of storing null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `atm` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `type` TEXT NOT NULL, `city` TEXT NOT NULL, `address` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`id`))");
        // The composite key (atm, day) allows one row per ATM per day, so a second row for the
        // same pair conflicts; ON DELETE CASCADE removes an ATM's hours along with it, but only
        // while foreign keys are enabled (see onOpen).
        db.execSQL("CREATE TABLE IF NOT EXISTS `atm_opening_hours` (`atm` TEXT NOT NULL, `day` TEXT NOT NULL, `open` TEXT NOT NULL, `close` TEXT NOT NULL, PRIMARY KEY(`atm`, `day`), FOREIGN KEY(`atm`) REFERENCES `atm`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexes the foreign-key column so that cascades and lookups by ATM do not scan the whole
        // table; the day index serves lookups by day.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_atm_opening_hours_atm` ON `atm_opening_hours` (`atm`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_atm_opening_hours_day` ON `atm_opening_hours` (`day`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `branch` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `type` TEXT NOT NULL, `city` TEXT NOT NULL, `postCode` TEXT NOT NULL, `address` TEXT NOT NULL, `phone` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`id`))");
        // Same layout as the ATM hours table, with the branch column referencing branch.id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `branch_opening_hours` (`branch` TEXT NOT NULL, `day` TEXT NOT NULL, `open` TEXT NOT NULL, `close` TEXT NOT NULL, PRIMARY KEY(`branch`, `day`), FOREIGN KEY(`branch`) REFERENCES `branch`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_branch_opening_hours_branch` ON `branch_opening_hours` (`branch`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_branch_opening_hours_day` ON `branch_opening_hours` (`day`)");
        // room_master_table keeps a single row with fixed id 42, and INSERT OR REPLACE overwrites
        // it rather than adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6409ef20a885cd6bf49229049c51096')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The four user tables are dropped, and then each registered callback is told through
        // onDestructiveMigration that the data is gone.
        db.execSQL("DROP TABLE IF EXISTS `atm`");
        db.execSQL("DROP TABLE IF EXISTS `atm_opening_hours`");
        db.execSQL("DROP TABLE IF EXISTS `branch`");
        db.execSQL("DROP TABLE IF EXISTS `branch_opening_hours`");
        // mCallbacks is null when no callbacks were registered, so every loop over it checks for
        // null first and iterates by index.
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned before the tracker and the callbacks run, so both already see the
        // open database.
        AppDatabase_Impl.this.mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onOpen(db);
          }
        }
      }

      // Nothing needs to run after a migration.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration step is applied to the file.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Each table's expected shape is built here and compared with TableInfo.read; the first
        // mismatch returns a failure naming the table and its entity with both descriptions, and
        // later tables go unchecked. Column arguments are name, type, NOT NULL, primary-key
        // position (0 means not part of the key) and default value; "day" at position 2 below
        // matches PRIMARY KEY(`atm`, `day`).
        final HashMap<String, TableInfo.Column> _columnsAtm = new HashMap<String, TableInfo.Column>(7);
        _columnsAtm.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsAtm.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, 1));
        _columnsAtm.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsAtm.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, 1));
        _columnsAtm.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsAtm.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsAtm.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        // The atm table has no foreign keys or indices, so the sets read from the file must be
        // empty as well.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAtm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAtm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAtm = new TableInfo("atm", _columnsAtm, _foreignKeysAtm, _indicesAtm);
        final TableInfo _existingAtm = TableInfo.read(db, "atm");
        if (!_infoAtm.equals(_existingAtm)) {
          return new RoomOpenHelper.ValidationResult(false, "atm(lt.lanlelin.luminor.storage.atm.AtmEntity).\n"
                  + " Expected:\n" + _infoAtm + "\n"
                  + " Found:\n" + _existingAtm);
        }
        final HashMap<String, TableInfo.Column> _columnsAtmOpeningHours = new HashMap<String, TableInfo.Column>(4);
        _columnsAtmOpeningHours.put("atm", new TableInfo.Column("atm", "TEXT", true, 1, null, 1));
        _columnsAtmOpeningHours.put("day", new TableInfo.Column("day", "TEXT", true, 2, null, 1));
        _columnsAtmOpeningHours.put("open", new TableInfo.Column("open", "TEXT", true, 0, null, 1));
        _columnsAtmOpeningHours.put("close", new TableInfo.Column("close", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAtmOpeningHours = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns, matching the CREATE statement for
        // atm_opening_hours.
        _foreignKeysAtmOpeningHours.add(new TableInfo.ForeignKey("atm", "CASCADE", "NO ACTION", Arrays.asList("atm"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesAtmOpeningHours = new HashSet<TableInfo.Index>(2);
        // Both indices are non-unique and ascending, matching the CREATE INDEX statements.
        _indicesAtmOpeningHours.add(new TableInfo.Index("index_atm_opening_hours_atm", false, Arrays.asList("atm"), Arrays.asList("ASC")));
        _indicesAtmOpeningHours.add(new TableInfo.Index("index_atm_opening_hours_day", false, Arrays.asList("day"), Arrays.asList("ASC")));
        final TableInfo _infoAtmOpeningHours = new TableInfo("atm_opening_hours", _columnsAtmOpeningHours, _foreignKeysAtmOpeningHours, _indicesAtmOpeningHours);
        final TableInfo _existingAtmOpeningHours = TableInfo.read(db, "atm_opening_hours");
        if (!_infoAtmOpeningHours.equals(_existingAtmOpeningHours)) {
          return new RoomOpenHelper.ValidationResult(false, "atm_opening_hours(lt.lanlelin.luminor.storage.atm.time.AtmOpeningHoursEntity).\n"
                  + " Expected:\n" + _infoAtmOpeningHours + "\n"
                  + " Found:\n" + _existingAtmOpeningHours);
        }
        // Branch has nine columns: the atm set plus postCode and phone.
        final HashMap<String, TableInfo.Column> _columnsBranch = new HashMap<String, TableInfo.Column>(9);
        _columnsBranch.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsBranch.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, 1));
        _columnsBranch.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsBranch.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, 1));
        _columnsBranch.put("postCode", new TableInfo.Column("postCode", "TEXT", true, 0, null, 1));
        _columnsBranch.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
        _columnsBranch.put("phone", new TableInfo.Column("phone", "TEXT", true, 0, null, 1));
        _columnsBranch.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsBranch.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBranch = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBranch = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBranch = new TableInfo("branch", _columnsBranch, _foreignKeysBranch, _indicesBranch);
        final TableInfo _existingBranch = TableInfo.read(db, "branch");
        if (!_infoBranch.equals(_existingBranch)) {
          return new RoomOpenHelper.ValidationResult(false, "branch(lt.lanlelin.luminor.storage.branch.BranchEntity).\n"
                  + " Expected:\n" + _infoBranch + "\n"
                  + " Found:\n" + _existingBranch);
        }
        final HashMap<String, TableInfo.Column> _columnsBranchOpeningHours = new HashMap<String, TableInfo.Column>(4);
        _columnsBranchOpeningHours.put("branch", new TableInfo.Column("branch", "TEXT", true, 1, null, 1));
        _columnsBranchOpeningHours.put("day", new TableInfo.Column("day", "TEXT", true, 2, null, 1));
        _columnsBranchOpeningHours.put("open", new TableInfo.Column("open", "TEXT", true, 0, null, 1));
        _columnsBranchOpeningHours.put("close", new TableInfo.Column("close", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBranchOpeningHours = new HashSet<TableInfo.ForeignKey>(1);
        // Mirrors the ATM hours foreign key, with branch pointing at branch.id and cascading on
        // delete.
        _foreignKeysBranchOpeningHours.add(new TableInfo.ForeignKey("branch", "CASCADE", "NO ACTION", Arrays.asList("branch"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBranchOpeningHours = new HashSet<TableInfo.Index>(2);
        _indicesBranchOpeningHours.add(new TableInfo.Index("index_branch_opening_hours_branch", false, Arrays.asList("branch"), Arrays.asList("ASC")));
        _indicesBranchOpeningHours.add(new TableInfo.Index("index_branch_opening_hours_day", false, Arrays.asList("day"), Arrays.asList("ASC")));
        final TableInfo _infoBranchOpeningHours = new TableInfo("branch_opening_hours", _columnsBranchOpeningHours, _foreignKeysBranchOpeningHours, _indicesBranchOpeningHours);
        final TableInfo _existingBranchOpeningHours = TableInfo.read(db, "branch_opening_hours");
        if (!_infoBranchOpeningHours.equals(_existingBranchOpeningHours)) {
          return new RoomOpenHelper.ValidationResult(false, "branch_opening_hours(lt.lanlelin.luminor.storage.branch.time.BranchOpeningHoursEntity).\n"
                  + " Expected:\n" + _infoBranchOpeningHours + "\n"
                  + " Found:\n" + _existingBranchOpeningHours);
        }
        // Reached only when all four tables match their expected shape.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a6409ef20a885cd6bf49229049c51096", "6b2fb0b6539ebf036cfedad19876d427");
    // The SQLite configuration takes its context and file name from the Room configuration, and
    // the RoomOpenHelper above becomes its callback; config's factory decides which helper
    // implementation is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @NonNull
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty and the tracker observes just
    // the four named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "atm","atm_opening_hours","branch","branch_opening_hours");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes, the checkpoint and VACUUM all
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign-key checks are deferred to commit, so parents can be deleted before their hours
      // rows without failing partway through.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `atm`");
      _db.execSQL("DELETE FROM `atm_opening_hours`");
      _db.execSQL("DELETE FROM `branch`");
      _db.execSQL("DELETE FROM `branch_opening_hours`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the log back into the main file;
      // the cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing, so the
    // base class can match them against the converters it was given.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AtmDao.class, AtmDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BranchDao.class, BranchDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the returned set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so this list is always empty.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AtmDao getAtmDao() {
    // Double-checked locking: the fast path reads the volatile field without a lock, and the
    // second check inside the lock ensures that two racing threads create only one AtmDaoImpl; the
    // lock is this, shared with getBranchDao.
    if (_atmDao != null) {
      return _atmDao;
    } else {
      synchronized(this) {
        if(_atmDao == null) {
          _atmDao = new AtmDaoImpl(this);
        }
        return _atmDao;
      }
    }
  }

  @Override
  public BranchDao getBranchDao() {
    // Same double-checked pattern as getAtmDao, using the same monitor.
    if (_branchDao != null) {
      return _branchDao;
    } else {
      synchronized(this) {
        if(_branchDao == null) {
          _branchDao = new BranchDaoImpl(this);
        }
        return _branchDao;
      }
    }
  }
}
