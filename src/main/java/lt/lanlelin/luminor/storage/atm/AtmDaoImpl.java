/*
 * Stores ATM rows and their opening-hours rows in a Room database and reads them back grouped per
 * ATM. The constructor prepares every write statement up front: two INSERT OR IGNORE inserters,
 * one UPDATE OR ABORT updater and two reusable DELETE statements, all tied to the same
 * RoomDatabase. Each write method runs its single statement between beginTransaction and
 * endTransaction, so a throw rolls that statement back. insertWithOpeningHours runs the
 * interface's default method inside one outer transaction. The two finders inner-join atm with
 * atm_opening_hours, rebuild an ATM key and an hours entry from each row, and fold them into an
 * insertion-ordered map.
 */
package lt.lanlelin.luminor.storage.atm;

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

import atm.AtmType;
import app.storage.atmhours.AtmOpeningHoursEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AtmDaoImpl implements AtmDao {

  /**
   * Shared by every adapter and statement below; each write method opens and closes its
   * transactions on this object, and the finders query through it.
   */
  private final RoomDatabase _database;

  /**
   * Adds one atm row; because of OR IGNORE, a clash with an existing key leaves the table
   * unchanged and insertAndReturnId yields -1 instead of throwing.
   */
  private final EntityInsertionAdapter<AtmEntity> __insertionAdapterOfAtmEntity;

  private final EntityInsertionAdapter<AtmOpeningHoursEntity> __insertionAdapterOfAtmOpeningHoursEntity;

  /**
   * Rewrites all seven columns of the atm row whose id matches the entity's own id.
   */
  private final EntityDeletionOrUpdateAdapter<AtmEntity> __updateAdapterOfAtmEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAtm;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AtmDaoImpl(@NonNull final RoomDatabase database) {
    this._database = database;
    this.__insertionAdapterOfAtmEntity = new EntityInsertionAdapter<AtmEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // The placeholder order fixes the bind indexes below: id is 1, label 2, type 3, city 4,
        // address 5, latitude 6, longitude 7.
        return "INSERT OR IGNORE INTO `atm` (`id`,`label`,`type`,`city`,`address`,`latitude`,`longitude`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AtmEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLabel());
        // The type column holds text, so the enum passes through AtmTypeConverter before binding,
        // and stringToType reverses it when reading.
        final String _tmp = AtmTypeConverter.typeToString(entity.getType());
        statement.bindString(3, _tmp);
        statement.bindString(4, entity.getCity());
        statement.bindString(5, entity.getAddress());
        statement.bindDouble(6, entity.getLatitude());
        statement.bindDouble(7, entity.getLongitude());
      }
    };
    // Hours rows point to their ATM through the atm column, which the finders join on atm.id.
    this.__insertionAdapterOfAtmOpeningHoursEntity = new EntityInsertionAdapter<AtmOpeningHoursEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `atm_opening_hours` (`atm`,`day`,`open`,`close`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AtmOpeningHoursEntity entity) {
        statement.bindString(1, entity.getAtm());
        statement.bindString(2, entity.getDay());
        statement.bindString(3, entity.getOpen());
        statement.bindString(4, entity.getClose());
      }
    };
    this.__updateAdapterOfAtmEntity = new EntityDeletionOrUpdateAdapter<AtmEntity>(database) {
      @Override
      @NonNull
      protected String createQuery() {
        // The id appears twice: once in SET, which writes back the same value, and once in WHERE
        // as the eighth parameter. An entity whose id has no row updates nothing.
        return "UPDATE OR ABORT `atm` SET `id` = ?,`label` = ?,`type` = ?,`city` = ?,`address` = ?,`latitude` = ?,`longitude` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AtmEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getLabel());
        final String _tmp = AtmTypeConverter.typeToString(entity.getType());
        statement.bindString(3, _tmp);
        statement.bindString(4, entity.getCity());
        statement.bindString(5, entity.getAddress());
        statement.bindDouble(6, entity.getLatitude());
        statement.bindDouble(7, entity.getLongitude());
        // The eighth placeholder selects the row; binding getId() again keeps the key unchanged.
        statement.bindString(8, entity.getId());
      }
    };
    // Compiled once and handed out through acquire; each acquire in the delete methods is paired
    // with release in a finally block.
    this.__preparedStmtOfDeleteAtm = new SharedSQLiteStatement(database) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM atm WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM atm";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because AtmTypeConverter is called only through static methods here, so
   * no converter instance has to be supplied.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns the new row id, or -1 when OR IGNORE skipped the row.
   */
  @Override
  public long insert(final AtmEntity value) {
    // Throws when called from inside a suspending Room transaction, keeping this blocking path
    // apart from that one.
    this._database.assertNotSuspendingTransaction();
    // The call before try must stay outside it. endTransaction() in finally runs on every path, and setTransactionSuccessful() is
    // reached only when the insert returns without throwing.
    this._database.beginTransaction();
    try {
      final long _result = this.__insertionAdapterOfAtmEntity.insertAndReturnId(value);
      this._database.setTransactionSuccessful();
      return _result;
    } finally {
      this._database.endTransaction();
    }
  }

  @Override
  public long insertOpeningHours(final AtmOpeningHoursEntity value) {
    this._database.assertNotSuspendingTransaction();
    this._database.beginTransaction();
    try {
      final long _result = this.__insertionAdapterOfAtmOpeningHoursEntity.insertAndReturnId(value);
      this._database.setTransactionSuccessful();
      return _result;
    } finally {
      this._database.endTransaction();
    }
  }

  /**
   * handle returns the count of rows changed. It is dropped here, so an entity with a missing id
   * passes silently.
   */
  @Override
  public void update(final AtmEntity value) {
    this._database.assertNotSuspendingTransaction();
    this._database.beginTransaction();
    try {
      this.__updateAdapterOfAtmEntity.handle(value);
      this._database.setTransactionSuccessful();
    } finally {
      this._database.endTransaction();
    }
  }

  @Override
  public void insertWithOpeningHours(final AtmEntity value, final List<AtmOpeningHoursEntity> opening) {
    // Runs the interface's default implementation inside one transaction
    this._database.beginTransaction();
    try {
      // Any write method of this object that the default method calls begins a nested transaction.
      // Nested work commits only when this outer transaction ends as successful, and a throw
      // anywhere rolls all of it back.
      AtmDao.DefaultImpls.insertWithOpeningHours(this, value, opening);
      this._database.setTransactionSuccessful();
    } finally {
      this._database.endTransaction();
    }
  }

  /**
   * Deleting an id that has no row affects zero rows and raises nothing.
   */
  @Override
  public void deleteById(final String id) {
    this._database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAtm.acquire();
    int _argIndex = 1;
    // Binding happens before the transaction opens. The outer finally returns the statement to its
    // pool whether the delete succeeds or throws.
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
      this.__preparedStmtOfDeleteAtm.release(_stmt);
    }
  }

  /**
   * Empties only the atm table; this statement issues nothing against atm_opening_hours.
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
   * Returns an empty map when no row matches. Because the join is inner, an ATM with no hours rows
   * also yields no entry.
   */
  @Override
  public Map<AtmEntity, List<AtmOpeningHoursEntity>> findWithOpeningHoursById(final String id) {
    final String _sql = "SELECT * FROM atm JOIN atm_opening_hours ON atm.id = atm_opening_hours.atm WHERE id = ?";
    // Reserves one bind slot for the id; the release in finally returns the query object to its
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    this._database.assertNotSuspendingTransaction();
    // false and null ask for no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(this._database, _statement, false, null);
    try {
      // Looking columns up by name works because the two tables share no column names, so SELECT *
      // gives each name once.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfAtm = CursorUtil.getColumnIndexOrThrow(_cursor, "atm");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
      // Insertion order keeps ATMs in the order in which their first row arrives from the cursor.
      final Map<AtmEntity, List<AtmOpeningHoursEntity>> _result = new LinkedHashMap<AtmEntity, List<AtmOpeningHoursEntity>>();
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final AtmType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = AtmTypeConverter.stringToType(_tmp);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final AtmEntity _key;
        // A fresh key is built for every row; rows of the same ATM fold into one list only through
        // AtmEntity's equals and hashCode. Example: rows (A, Mon), (A, Tue), (B, Mon) give two
        // keys, A with two hours entries and B with one.
        _key = new AtmEntity(_tmpId,_tmpLabel,_tmpType,_tmpCity,_tmpAddress,_tmpLatitude,_tmpLongitude);
        List<AtmOpeningHoursEntity> _listOpening = _result.get(_key);
        if (_listOpening == null) {
          _listOpening = new ArrayList<AtmOpeningHoursEntity>();
          _result.put(_key, _listOpening);
        }
        // An hours entry is added unless all four hours columns are null; in that case the ATM
        // stays in the map with whatever list it already has.
        if (!(_cursor.isNull(_cursorIndexOfAtm) && _cursor.isNull(_cursorIndexOfDay) && _cursor.isNull(_cursorIndexOfOpen) && _cursor.isNull(_cursorIndexOfClose))) {
          final String _tmpAtm;
          _tmpAtm = _cursor.getString(_cursorIndexOfAtm);
          final String _tmpDay;
          _tmpDay = _cursor.getString(_cursorIndexOfDay);
          final String _tmpOpen;
          _tmpOpen = _cursor.getString(_cursorIndexOfOpen);
          final String _tmpClose;
          _tmpClose = _cursor.getString(_cursorIndexOfClose);
          _listOpening.add(new AtmOpeningHoursEntity(_tmpAtm,_tmpDay,_tmpOpen,_tmpClose));
        }
      }
      return _result;
    } finally {
      // Runs on return and on throw, closing the cursor before the query object goes back to the
      // pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same row-to-map folding as findWithOpeningHoursById, but over every joined row and
   * with no bind argument; an empty table gives an empty map.
   */
  @Override
  public Map<AtmEntity, List<AtmOpeningHoursEntity>> findAllWithOpeningHours() {
    final String _sql = "SELECT * FROM atm JOIN atm_opening_hours ON atm.id = atm_opening_hours.atm";
    // Zero bind slots, since the query has no placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this._database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this._database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfAtm = CursorUtil.getColumnIndexOrThrow(_cursor, "atm");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final int _cursorIndexOfOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "open");
      final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
      final Map<AtmEntity, List<AtmOpeningHoursEntity>> _result = new LinkedHashMap<AtmEntity, List<AtmOpeningHoursEntity>>();
      while (_cursor.moveToNext()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpLabel;
        _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
        final AtmType _tmpType;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfType);
        _tmpType = AtmTypeConverter.stringToType(_tmp);
        final String _tmpCity;
        _tmpCity = _cursor.getString(_cursorIndexOfCity);
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final AtmEntity _key;
        _key = new AtmEntity(_tmpId,_tmpLabel,_tmpType,_tmpCity,_tmpAddress,_tmpLatitude,_tmpLongitude);
        List<AtmOpeningHoursEntity> _listOpening = _result.get(_key);
        if (_listOpening == null) {
          _listOpening = new ArrayList<AtmOpeningHoursEntity>();
          _result.put(_key, _listOpening);
        }
        if (!(_cursor.isNull(_cursorIndexOfAtm) && _cursor.isNull(_cursorIndexOfDay) && _cursor.isNull(_cursorIndexOfOpen) && _cursor.isNull(_cursorIndexOfClose))) {
          final String _tmpAtm;
          _tmpAtm = _cursor.getString(_cursorIndexOfAtm);
          final String _tmpDay;
          _tmpDay = _cursor.getString(_cursorIndexOfDay);
          final String _tmpOpen;
          _tmpOpen = _cursor.getString(_cursorIndexOfOpen);
          final String _tmpClose;
          _tmpClose = _cursor.getString(_cursorIndexOfClose);
          _listOpening.add(new AtmOpeningHoursEntity(_tmpAtm,_tmpDay,_tmpOpen,_tmpClose));
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
