/*
 * Writes branch rows and their opening-hours rows through Room and reads them back as a map from
 * each branch to its hours. The constructor prepares each statement once: two INSERT OR IGNORE
 * inserters, one UPDATE OR ABORT updater and two reusable DELETE statements, all on the shared
 * RoomDatabase. Every write runs inside its own begin/successful/end transaction, so an exception
 * leaves the tables as they were. insertBranchWithOpeningHours nests the interface's default
 * method in one outer transaction. The two readers inner-join branch with branch_opening_hours and
 * group the rows by a rebuilt branch key in an insertion-ordered map.
 */
package lt.lanlelin.luminor.storage.branch;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import branch.BranchType;
import app.storage.branchhours.BranchOpeningHoursEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BranchDaoImpl implements BranchDao {

  /**
   * The one database every adapter, statement and transaction in this class goes through.
   */
  private final RoomDatabase _database;

  /**
   * Inserts a branch row; OR IGNORE turns a key conflict into a no-op, reported by
   * insertAndReturnId as -1 rather than as an exception.
   */
  private final EntityInsertionAdapter<BranchEntity> __insertionAdapterOfBranchEntity;

  private final EntityInsertionAdapter<BranchOpeningHoursEntity> __insertionAdapterOfBranchOpeningHoursEntity;

  /**
   * Overwrites all nine columns of the branch row selected by the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<BranchEntity> __updateAdapterOfBranchEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBranch;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BranchDaoImpl(@NonNull final RoomDatabase database) {
    this._database = database;
    this.__insertionAdapterOfBranchEntity = new EntityInsertionAdapter<BranchEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // Bind indexes follow this column list: id 1, label 2, type 3, city 4, postCode 5, address
        // 6, phone 7, latitude 8, longitude 9. Reordering either side without the other misplaces
        // values.
        return "INSERT OR IGNORE INTO `branch` (`id`,`label`,`type`,`city`,`postCode`,`address`,`phone`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BranchEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLabel());
        // The type column stores text; fromBranchType converts the enum when writing, and
        // toBranchType converts back in the readers.
        final String _tmp = BranchTypeConverter.fromBranchType(entity.getType());
        statement.bindString(3, _tmp);
        statement.bindString(4, entity.getCity());
        statement.bindString(5, entity.getPostCode());
        statement.bindString(6, entity.getAddress());
        statement.bindString(7, entity.getPhone());
        // Coordinates are bound as doubles, the only non-text columns in this row.
        statement.bindDouble(8, entity.getLatitude());
        statement.bindDouble(9, entity.getLongitude());
      }
    };
    // Hours rows reference their branch through the branch column, the join key the readers use
    // against branch.id.
    this.__insertionAdapterOfBranchOpeningHoursEntity = new EntityInsertionAdapter<BranchOpeningHoursEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE applies here too, so a duplicate hours row is dropped and reported as -1.
        return "INSERT OR IGNORE INTO `branch_opening_hours` (`branch`,`day`,`open`,`close`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BranchOpeningHoursEntity entity) {
        statement.bindString(1, entity.getBranch());
        statement.bindString(2, entity.getDay());
        statement.bindString(3, entity.getOpen());
        statement.bindString(4, entity.getClose());
      }
    };
    this.__updateAdapterOfBranchEntity = new EntityDeletionOrUpdateAdapter<BranchEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // SET also writes id, but the value bound there equals the WHERE key, so the primary key
        // never moves. A missing id matches no row and changes nothing.
        return "UPDATE OR ABORT `branch` SET `id` = ?,`label` = ?,`type` = ?,`city` = ?,`postCode` = ?,`address` = ?,`phone` = ?,`latitude` = ?,`longitude` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BranchEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLabel());
        final String _tmp = BranchTypeConverter.fromBranchType(entity.getType());
        statement.bindString(3, _tmp);
        statement.bindString(4, entity.getCity());
        statement.bindString(5, entity.getPostCode());
        statement.bindString(6, entity.getAddress());
        statement.bindString(7, entity.getPhone());
        statement.bindDouble(8, entity.getLatitude());
        statement.bindDouble(9, entity.getLongitude());
        // The tenth placeholder is the WHERE key; the same getId() fills both positions.
        statement.bindString(10, entity.getId());
      }
    };
    // Reused across calls through acquire and release; the delete methods pair the two in finally
    // blocks so the statement is always returned.
    this.__preparedStmtOfDeleteBranch = new SharedSQLiteStatement(database) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM branch WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM branch";
        return _query;
      }
    };
  }

  /**
   * Empty because BranchTypeConverter is used only through static calls here, so Room need not
   * supply a converter object.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns the rowid of the inserted branch, or -1 when the insert was ignored.
   */
  @Override
  public long insertBranch(final BranchEntity value) {
    // Refuses to run on a thread that holds a suspending Room transaction, since this method
    // blocks.
    this._database.assertNotSuspendingTransaction();
    // This call stays before try. endTransaction() runs in finally on every path, while setTransactionSuccessful() runs only if the
    // insert returned without an exception.
    this._database.beginTransaction();
    try {
      final long _result = this.__insertionAdapterOfBranchEntity.insertAndReturnId(value);
      this._database.setTransactionSuccessful();
      return _result;
    } finally {
      this._database.endTransaction();
    }
  }

  /**
   * Same transaction pattern as insertBranch, for one hours row; -1 means it was ignored.
   */
  @Override
  public long insertOpeningHours(final BranchOpeningHoursEntity value) {
    this._database.assertNotSuspendingTransaction();
    this._database.beginTransaction();
    try {
      final long _result = this.__insertionAdapterOfBranchOpeningHoursEntity.insertAndReturnId(value);
      this._database.setTransactionSuccessful();
      return _result;
    } finally {
      this._database.endTransaction();
    }
  }

  /**
   * The updated-row count from handle is discarded, so the caller cannot tell whether the id
   * existed.
   */
  @Override
  public void updateBranch(final BranchEntity value) {
    this._database.assertNotSuspendingTransaction();
    this._database.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE once.
      this.__updateAdapterOfBranchEntity.handle(value);
      this._database.setTransactionSuccessful();
    } finally {
      this._database.endTransaction();
    }
  }

  @Override
  public void insertBranchWithOpeningHours(final BranchEntity value,
      final List<BranchOpeningHoursEntity> opening) {
    // Runs the interface's default implementation inside one transaction
    this._database.beginTransaction();
    try {
      // Branch or hours writes that the default method makes through this object open nested
      // transactions. They commit only if this outer block reaches setTransactionSuccessful; an
      // exception rolls back every one of them.
      BranchDao.DefaultImpls.insertBranchWithOpeningHours(this, value, opening);
      this._database.setTransactionSuccessful();
    } finally {
      this._database.endTransaction();
    }
  }

  /**
   * Removes the row with this id; an unknown id deletes zero rows without error.
   */
  @Override
  public void deleteById(final String id) {
    this._database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBranch.acquire();
    int _argIndex = 1;
    // The id fills the single placeholder before the transaction starts; the outer finally
    // releases the statement on every path.
    _stmt.bindString(_argIndex, id);
    try {
      this._database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this._database.setTransactionSuccessful();
      } finally {
        this._database.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteBranch.release(_stmt);
    }
  }

  /**
   * Clears the branch table only; this statement does not touch branch_opening_hours.
   */
  @Override
  public void deleteAll() {
    this._database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    try {
      this._database.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        this._database.setTransactionSuccessful();
      } finally {
        this._database.endTransaction();
      }
    } finally {
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Despite the plural name, the WHERE clause narrows rows to one branch id, so the map holds at
   * most that branch. A branch without hours rows is dropped by the inner join and yields an empty
   * map.
   */
  @Override
  public Map<BranchEntity, List<BranchOpeningHoursEntity>> getBranchesWithOpeningHours(
      final String id) {
    final String _sql = "SELECT * FROM branch JOIN branch_opening_hours ON branch.id = branch_opening_hours.branch WHERE id = ?";
    // One bind slot for the id; the query object returns to its pool in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    this._database.assertNotSuspendingTransaction();
    // Queries without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(this._database, _statement, false, null);
    try {
      // Name lookups are unambiguous because branch and branch_opening_hours have no column name
      // in common. A missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfBranch = CursorUtil.getColumnIndexOrThrow(_cursor, "branch");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
      // A LinkedHashMap keeps branches in first-appearance order from the cursor.
      final Map<BranchEntity, List<BranchOpeningHoursEntity>> _result = new LinkedHashMap<BranchEntity, List<BranchOpeningHoursEntity>>();
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final BranchType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BranchTypeConverter.toBranchType(_tmp);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        final String _tmpPostCode;
        _tmpPostCode = _cursor.getString(_cursorIndexOfPostCode);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final BranchEntity _key;
        // Each row builds a new key, and HashMap lookup merges equal keys, so grouping depends on
        // BranchEntity's equals and hashCode. Example: rows (B1, Mon), (B1, Tue) produce one key
        // with a two-entry list.
        _key = new BranchEntity(_tmpId,_tmpLabel,_tmpType,_tmpCity,_tmpPostCode,_tmpAddress,_tmpPhone,_tmpLatitude,_tmpLongitude);
        List<BranchOpeningHoursEntity> _listOpening = _result.get(_key);
        if (_listOpening == null) {
          _listOpening = new ArrayList<BranchOpeningHoursEntity>();
          _result.put(_key, _listOpening);
        }
        // Skips the hours entry only when all four hours columns are null; the branch key is
        // already in the map at that point.
        if (!(_cursor.isNull(_cursorIndexOfBranch) && _cursor.isNull(_cursorIndexOfDay) && _cursor.isNull(_cursorIndexOfOpen) && _cursor.isNull(_cursorIndexOfClose))) {
          final String _tmpBranch;
          _tmpBranch = _cursor.getString(_cursorIndexOfBranch);
          final String _tmpDay;
          _tmpDay = _cursor.getString(_cursorIndexOfDay);
          final String _tmpOpen;
          _tmpOpen = _cursor.getString(_cursorIndexOfOpen);
          final String _tmpClose;
          _tmpClose = _cursor.getString(_cursorIndexOfClose);
          _listOpening.add(new BranchOpeningHoursEntity(_tmpBranch,_tmpDay,_tmpOpen,_tmpClose));
        }
      }
      return _result;
    } finally {
      // Closes the cursor and releases the query object whether the loop returns or throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads every joined row with no filter and no bind argument, grouping exactly as
   * getBranchesWithOpeningHours does. Empty tables, or hours rows matching no branch, give an
   * empty map.
   */
  @Override
  public Map<BranchEntity, List<BranchOpeningHoursEntity>> getAllBranchesWithOpeningHours() {
    final String _sql = "SELECT * FROM branch JOIN branch_opening_hours ON branch.id = branch_opening_hours.branch";
    // Zero bind slots, matching the query's lack of placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this._database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this._database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfPostCode = CursorUtil.getColumnIndexOrThrow(_cursor, "postCode");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfBranch = CursorUtil.getColumnIndexOrThrow(_cursor, "branch");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
      final Map<BranchEntity, List<BranchOpeningHoursEntity>> _result = new LinkedHashMap<BranchEntity, List<BranchOpeningHoursEntity>>();
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final BranchType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = BranchTypeConverter.toBranchType(_tmp);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        final String _tmpPostCode;
        _tmpPostCode = _cursor.getString(_cursorIndexOfPostCode);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final String _tmpPhone;
        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final BranchEntity _key;
        _key = new BranchEntity(_tmpId,_tmpLabel,_tmpType,_tmpCity,_tmpPostCode,_tmpAddress,_tmpPhone,_tmpLatitude,_tmpLongitude);
        List<BranchOpeningHoursEntity> _listOpening = _result.get(_key);
        if (_listOpening == null) {
          _listOpening = new ArrayList<BranchOpeningHoursEntity>();
          _result.put(_key, _listOpening);
        }
        if (!(_cursor.isNull(_cursorIndexOfBranch) && _cursor.isNull(_cursorIndexOfDay) && _cursor.isNull(_cursorIndexOfOpen) && _cursor.isNull(_cursorIndexOfClose))) {
          final String _tmpBranch;
          _tmpBranch = _cursor.getString(_cursorIndexOfBranch);
          final String _tmpDay;
          _tmpDay = _cursor.getString(_cursorIndexOfDay);
          final String _tmpOpen;
          _tmpOpen = _cursor.getString(_cursorIndexOfOpen);
          final String _tmpClose;
          _tmpClose = _cursor.getString(_cursorIndexOfClose);
          _listOpening.add(new BranchOpeningHoursEntity(_tmpBranch,_tmpDay,_tmpOpen,_tmpClose));
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
