/*
 * Stores and reads three SQLite tables in one app database: currency metadata with cash and
 * transfer rates, news items, and banners with image links and file names. Rows go in and out
 * through reused model classes whose getters and setters map to columns by position, so each
 * table's column order in onCreate must match the index reads in the query methods. Most methods
 * open the connection through the shared DatabaseManager and call close when done; updateCurrency
 * and newsExists use a caller's SQLiteDatabase when one is given, which lets the batch writers run
 * them inside one transaction. Banners follow a mark-and-sweep cycle on the should_keep flag, and
 * currency rows are created from metadata and later filled with rates by matching code.
 */
package app.database;

import app.payment.ContactRecord;
import app.payment.CostBreakdown;
import app.payment.UserProfile;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.luminor.utils.ErrorLogger;
import lt.lanlelin.luminor.xmlparsers.CurrenciesInfoParser;
import lt.lanlelin.luminor.xmlparsers.CurrenciesValuesParser;

/**
 * The framework calls onCreate when this helper first opens a database with no tables, and
 * onUpgrade when the stored version differs from databaseVersion.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final boolean debug = false;
    private static final String TAG = "DatabaseHandler";

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and recreates all
     * three tables.
     */
    private static final int databaseVersion = 2;
    private static final String databaseName = "dnb_database";
    private static final String currenciesTable = "currencies";
    private static final String newsTable = "news";
    private static final String bannersTable = "banners";
    /**
     * Used for the asset manager and for the package name in the database file path;
     * databaseFileExists returns false when it is null.
     */
    private Context context;

    /**
     * Currency columns; their order in the CREATE statement gives positions 0 to 9, which
     * getAllCurrencies and the two active-currency queries read by index.
     */
    private static final String codeColumn = "code";
    private static final String titleLtColumn = "title_lt";
    private static final String titleEnColumn = "title_en";
    private static final String unitColumn = "unit";
    private static final String isActiveColumn = "is_active";
    private static final String cashSellColumn = "cash_sell";
    private static final String cashBuyColumn = "cash_buy";
    private static final String transferSellColumn = "transfer_sell";
    private static final String dateUpdatedColumn = "date_updated";
    private static final String transferBuyColumn = "transfer_buy";
    private static final String descriptionColumn = "description";
    private static final String officialColumn = "official";

    /**
     * Several of these constants hold the same string: languageColumn and bannerLanguageColumn are
     * both "language", and newsIdColumn and bannerIdColumn are both "id". Either constant
     * therefore selects the same column in whichever table a query names.
     */
    private static final String linkColumn = "link";
    private static final String newsTitleColumn = "title";
    private static final String languageColumn = "language";
    private static final String imageLinkColumn = "image_link";
    private static final String newsDescriptionColumn = "description";
    private static final String shouldKeepColumn = "should_keep";
    private static final String newsDateColumn = "date";
    private static final String imageFilenameColumn = "image_filename";
    private static final String newsTimeColumn = "time";
    private static final String showTitleColumn = "show_title";
    private static final String bannerLanguageColumn = "language";
    private static final String sourceColumn = "source";
    private static final String newsIdColumn = "id";
    private static final String imgUrlColumn = "img_url";
    private static final String titleColumn = "title";
    private static final String newsLinkColumn = "link";
    private static final String bannerIdColumn = "id";
    private static final String typeColumn = "type";
    private static final String dateCreatedColumn = "date_created";

    public DatabaseHandler(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // code is the only key and every other column is TEXT, so insertWithOnConflict with
        // CONFLICT_REPLACE on an existing code replaces the whole row rather than merging columns.
        String CREATE_TABLE_CURRENCIES = "CREATE TABLE " + currenciesTable + "("
                + codeColumn + " TEXT PRIMARY KEY," + titleLtColumn + " TEXT,"
                + titleEnColumn + " TEXT," + unitColumn + " TEXT,"
                + isActiveColumn + " TEXT,"
                + cashSellColumn + " TEXT,"
                + cashBuyColumn + " TEXT,"
                + transferSellColumn + " TEXT,"
                + transferBuyColumn + " TEXT,"
                + officialColumn + " TEXT"
                + ")";
        db.execSQL(CREATE_TABLE_CURRENCIES);
        // No primary key or unique column, so duplicate news rows are kept out only by the
        // newsExists check in insertNewsList. Positions run title 0, link 1, description 2, date
        // 3, language 4, source 5, time 6, id 7, img_url 8.
        String CREATE_TABLE_NEWS = "CREATE TABLE " + newsTable + "("
                + newsTitleColumn + " TEXT,"
                + linkColumn + " TEXT,"
                + descriptionColumn + " TEXT,"
                + newsDateColumn + " TEXT,"
                + languageColumn + " TEXT,"
                + sourceColumn + " TEXT,"
                + newsTimeColumn + " TEXT,"
                + newsIdColumn + " TEXT,"
                + imgUrlColumn + " TEXT"
                +")";
        db.execSQL(CREATE_TABLE_NEWS);
        // Positions run id 0, title 1, type 2, date_created 3, date_updated 4, description 5, link
        // 6, language 7, image_link 8, image_filename 9, should_keep 10, show_title 11.
        // getBannerImageFilenames reads index 9 and getBanners index 11, so adding a column before
        // them shifts those reads.
        String CREATE_TABLE_BANNERS = "CREATE TABLE " + bannersTable + "("
                + bannerIdColumn + " TEXT PRIMARY KEY,"
                + titleColumn + " TEXT,"
                + typeColumn + " TEXT,"
                + dateCreatedColumn + " TEXT,"
                + dateUpdatedColumn + " TEXT,"
                + descriptionColumn + " TEXT,"
                + newsLinkColumn + " TEXT,"
                + languageColumn + " TEXT,"
                + imageLinkColumn + " TEXT,"
                + imageFilenameColumn + " TEXT,"
                + shouldKeepColumn + " INTEGER, "
                + showTitleColumn + " INTEGER"
                +")";
        db.execSQL(CREATE_TABLE_BANNERS);
    }

    /**
     * Any version change discards all stored currencies, news and banners and rebuilds empty
     * tables; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + currenciesTable);
        db.execSQL("DROP TABLE IF EXISTS " + newsTable);
        db.execSQL("DROP TABLE IF EXISTS " + bannersTable);
        onCreate(db);
    }

    /**
     * Overwrites the app's database file with the asset at databases/ plus the database name. If
     * the asset cannot be opened, the error is logged and nothing is written; if the copy fails
     * part way, the error is logged and the partly written file stays in place.
     */
    @SuppressLint("SdCardPath")
    public void copyDatabaseFromAssets() {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open("databases/" + databaseName);
        } catch (IOException e) {
            ErrorLogger.getInstance().logError(e);
        }
        if (in != null) {
            // Same hard-coded path as in databaseFileExists, so the two must change together.
            String outFileName = "/data/data/" + context.getPackageName() + "/databases/" + databaseName;
            try {
                out = new FileOutputStream(outFileName);
            /* Allocate an input-buffer area */
                byte[] buffer = new byte[1024];
            /* Used to recognize the end of input */
                int length;
                // read returns -1 at end of stream, which ends the loop, and each pass writes only
                // the length bytes actually read, so a short final chunk is not padded with stale
                // buffer bytes.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
            } finally {
                // Close and flush each have their own try, so a failure closing the input still
                // lets the output be flushed and closed.
                try {
                    in.close();
                } catch (IOException e) {
                    ErrorLogger.getInstance().logError(e);
                }
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }
            }
        }
    }

    /**
     * Writes one banner with should_keep set to 1, so a banner stored during a refresh survives
     * the next deleteBannersNotKept. Profile fields map by position: phone to id, last name to
     * title, email to type, first name to date_created, middle name to date_updated, address to
     * description, city to link, region to language, postal code to image_link, country to
     * image_filename. Since id is the key, inserting the same phone value again replaces the
     * stored row.
     */
    public void insertBanner(UserProfile banner) {
        ContentValues values = new ContentValues();
        values.put(bannerIdColumn, banner.getPhone());
        values.put(titleColumn, banner.getLastName());
        values.put(typeColumn, banner.getEmail());
        values.put(dateCreatedColumn, banner.getFirstName());
        values.put(dateUpdatedColumn, banner.getMiddleName());
        values.put(descriptionColumn, banner.getAddress());
        values.put(newsLinkColumn, banner.getCity());
        values.put(languageColumn, banner.getRegion());
        values.put(imageLinkColumn, banner.getPostalCode());
        values.put(imageFilenameColumn, banner.getCountry());
        values.put(shouldKeepColumn, "1");
        // show_title is stored as 1 or 0, and getBanners turns it back into a boolean by comparing
        // with 1.
        if (banner.isSubscribed()) {
            values.put(showTitleColumn, "1");
        } else {
            values.put(showTitleColumn, "0");
        }
        DatabaseManager.getInstance().openDatabase().insertWithOnConflict(bannersTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        DatabaseManager.getInstance().close();
    }

    /**
     * First step of the banner refresh: clears should_keep for every banner of the given language,
     * so that insertBanner or keepBanner can mark again only the ones still current.
     */
    public void resetBannerKeep(String menu) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(shouldKeepColumn, "0");
        db.update(bannersTable, values, bannerLanguageColumn + " = ?", new String[] {String.valueOf(menu)});
        DatabaseManager.getInstance().close();
    }

    /**
     * Lists image_filename (index 9) of the given language's banners whose should_keep is still 0,
     * meaning they were reset and not marked again. It has to run before deleteBannersNotKept,
     * which deletes these same rows because 0 is not 1.
     */
    public List<String> getBannerImageFilenames(String menu) {
        List<String> resultsList = new ArrayList<String>();
        String query = "SELECT * FROM " + bannersTable + " WHERE " + bannerLanguageColumn + " = ? AND " + shouldKeepColumn + " = 0";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(menu)});
        if (cursor.moveToFirst()) {
            do {
                resultsList.add(cursor.getString(9));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * A banner counts as up to date when a row exists with its id (the profile's phone value) and
     * the same date_updated (its middle name value); a different date_updated or no row at all
     * gives false.
     */
    public boolean isBannerUpToDate(UserProfile banner) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + bannersTable + " WHERE id = ? AND " + dateUpdatedColumn + " = ?",
                new String[] {String.valueOf(banner.getPhone()), String.valueOf(banner.getMiddleName())});
        boolean isUpToDate = cursor.getCount() != 0;
        cursor.close();
        DatabaseManager.getInstance().close();
        return isUpToDate;
    }

    /**
     * Only checks that a file exists at the fixed path; it does not open it or look at its tables.
     */
    @SuppressLint("SdCardPath")
    public boolean databaseFileExists() {
        if(context != null) {
            File dbFile = new File("/data/data/" + context.getPackageName() + "/databases/" + databaseName);
            boolean exists = dbFile.exists();
            return exists;
        }
        return false;
    }

    /**
     * Loads currency metadata in one transaction. The five rate columns are set to empty strings,
     * so the active-currency queries skip these rows until updateCurrencies fills in all five
     * rates. An existing code is replaced as a whole row, which also blanks any rates already
     * stored for it.
     */
    public void insertCurrencies(List<CurrenciesInfoParser.CurrencyInfo> currencies) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        for(CurrenciesInfoParser.CurrencyInfo currency : currencies) {
            ContentValues values = new ContentValues();
            values.put(codeColumn, currency.code);
            values.put(titleLtColumn, currency.titleLt);
            values.put(titleEnColumn, currency.titleOther);
            values.put(unitColumn, currency.unit);
            values.put(isActiveColumn, currency.active);
            values.put(cashSellColumn, "");
            values.put(cashBuyColumn, "");
            values.put(transferSellColumn, "");
            values.put(transferBuyColumn, "");
            values.put(officialColumn, "");
            // A failing row is ignored so the rest of the list still commits through
            // setTransactionSuccessful.
            try {
                db.insertWithOnConflict(currenciesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.getInstance().close();
    }

    /**
     * Unlike insertCurrencies, each item goes first through updateCurrency on this transaction's
     * connection. The item carries only code, titles, unit and active flag, and updateCurrency
     * writes just the fields that are not empty strings. A row is inserted only when that update
     * matched nothing.
     */
    public void upsertCurrencies(List<CurrenciesInfoParser.CurrencyInfo> currencies) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        for(CurrenciesInfoParser.CurrencyInfo currency : currencies) {
            CostBreakdown item = new CostBreakdown();
            item.setSubtotal(currency.code);
            item.setDiscount(currency.titleLt);
            item.setHandlingFee(currency.titleOther);
            item.setQuantity(currency.unit);
            item.setShipping(currency.active);
            int count = updateCurrency(item, db);
            // count is the number of rows whose code matched, so 0 means the code is not yet in
            // the table.
            if (count == 0) {
                // no items were updated, need to insert them
                ContentValues values = new ContentValues();
                values.put(codeColumn, item.getSubtotal());
                values.put(titleLtColumn, item.getDiscount());
                values.put(titleEnColumn, item.getHandlingFee());
                values.put(unitColumn, item.getQuantity());
                values.put(isActiveColumn, item.getShipping());
                values.put(cashSellColumn, item.getShippingCost());
                values.put(cashBuyColumn, item.getTotalCost());
                values.put(transferSellColumn, item.getTax());
                values.put(transferBuyColumn, item.getServiceFee());
                values.put(officialColumn, item.getInsuranceFee());
                try {
                    db.insertWithOnConflict(currenciesTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception e) {
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.getInstance().close();
    }

    /**
     * Writes the five rate values onto existing rows by code in one transaction. The update count
     * is ignored, so a code with no row is not added; insertCurrencies or upsertCurrencies must
     * create the row first.
     */
    public void updateCurrencies(List<CurrenciesValuesParser.CurrencyRate> currencies) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        for(CurrenciesValuesParser.CurrencyRate currency : currencies) {
            CostBreakdown item = new CostBreakdown();
            item.setSubtotal(currency.code);
            item.setShippingCost(currency.cashSell);
            item.setTotalCost(currency.cashBuy);
            item.setTax(currency.transferSell);
            item.setServiceFee(currency.transferBuy);
            item.setInsuranceFee(currency.official);
            updateCurrency(item, db);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.getInstance().close();
    }

    /**
     * Builds the SET clause from only the non-empty fields and matches the row by code. For
     * example, an item whose only non-empty fields are code "USD" and cash sell "3.45" changes
     * just cash_sell, plus code rewritten to the same value. With a null db it opens and closes
     * its own connection; with a caller's db it leaves closing and the transaction to the caller.
     * It returns the number of rows changed, 0 when no row has that code.
     */
    public int updateCurrency(CostBreakdown currency, SQLiteDatabase db) {
        boolean manageDb = false;
        if(db == null) {
            db = DatabaseManager.getInstance().openDatabase();
            manageDb = true;
        }
        ContentValues values = new ContentValues();
        if(!currency.getSubtotal().contentEquals("")) values.put(codeColumn, currency.getSubtotal());
        if(!currency.getDiscount().contentEquals("")) values.put(titleLtColumn, currency.getDiscount());
        if(!currency.getHandlingFee().contentEquals("")) values.put(titleEnColumn, currency.getHandlingFee());
        if(!currency.getQuantity().contentEquals("")) values.put(unitColumn, currency.getQuantity());
        if(!currency.getShipping().contentEquals("")) values.put(isActiveColumn, currency.getShipping());
        if(!currency.getShippingCost().contentEquals("")) values.put(cashSellColumn, currency.getShippingCost());
        if(!currency.getTotalCost().contentEquals("")) values.put(cashBuyColumn, currency.getTotalCost());
        if(!currency.getTax().contentEquals("")) values.put(transferSellColumn, currency.getTax());
        if(!currency.getServiceFee().contentEquals("")) values.put(transferBuyColumn, currency.getServiceFee());
        if(!currency.getInsuranceFee().contentEquals("")) values.put(officialColumn, currency.getInsuranceFee());
        int count = db.update(currenciesTable, values, codeColumn + " = ?", new String[] {currency.getSubtotal()});
        if(manageDb) DatabaseManager.getInstance().close();
        return count;
    }

    /**
     * Returns every currency row unfiltered, copying columns 0 to 9 onto the item by position:
     * code, Lithuanian title, other title, unit, active flag, cash sell, cash buy, transfer sell,
     * transfer buy, official.
     */
    public List<CostBreakdown> getAllCurrencies() {
        List<CostBreakdown> resultsList = new ArrayList<CostBreakdown>();
        String query = "SELECT  * FROM " + currenciesTable;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                CostBreakdown item = new CostBreakdown();
                item.setSubtotal(cursor.getString(0));
                item.setDiscount(cursor.getString(1));
                item.setHandlingFee(cursor.getString(2));
                item.setQuantity(cursor.getString(3));
                item.setShipping(cursor.getString(4));
                item.setShippingCost(cursor.getString(5));
                item.setTotalCost(cursor.getString(6));
                item.setTax(cursor.getString(7));
                item.setServiceFee(cursor.getString(8));
                item.setInsuranceFee(cursor.getString(9));
                resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * Pair codes are those containing a slash, and is_active is matched as the text "1".
     */
    public List<CostBreakdown> getActivePairCurrencies() {
        List<CostBreakdown> resultsList = new ArrayList<CostBreakdown>();
        String query = "SELECT  * FROM " + currenciesTable + " WHERE " + isActiveColumn + " = ? AND " + codeColumn + " LIKE '%/%'";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {"1"});
        if (cursor.moveToFirst()) {
            do {
                CostBreakdown item = new CostBreakdown();
                item.setSubtotal(cursor.getString(0));
                item.setDiscount(cursor.getString(1));
                item.setHandlingFee(cursor.getString(2));
                item.setQuantity(cursor.getString(3));
                item.setShipping(cursor.getString(4));
                item.setShippingCost(cursor.getString(5));
                item.setTotalCost(cursor.getString(6));
                item.setTax(cursor.getString(7));
                item.setServiceFee(cursor.getString(8));
                // With rates "0","0","0","0","0" the row is skipped, while "0","0","4.1","0","0"
                // passes because one rate differs from "0". A row still holding the empty
                // placeholders written by insertCurrencies fails the first test and is skipped.
                item.setInsuranceFee(cursor.getString(9));
                // skip rows whose values are missing or all zero
                if (!item.getTotalCost().contentEquals("")
                        && !item.getShippingCost().contentEquals("")
                        && !item.getServiceFee().contentEquals("")
                        && !item.getTax().contentEquals("")
                        && !item.getInsuranceFee().contentEquals("")
                        && (!item.getTotalCost().contentEquals("0")
                        || !item.getShippingCost().contentEquals("0")
                        || !item.getServiceFee().contentEquals("0")
                        || !item.getTax().contentEquals("0")
                        || !item.getInsuranceFee().contentEquals("0")))
                    resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * Same mapping and filter as getActivePairCurrencies but for codes with no slash, so the two
     * lists split the active rows between them with no overlap.
     */
    public List<CostBreakdown> getActiveCurrencies() {
        List<CostBreakdown> resultsList = new ArrayList<CostBreakdown>();
        String query = "SELECT  * FROM " + currenciesTable + " WHERE " + isActiveColumn + " = ? AND " + codeColumn + " NOT LIKE '%/%'";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {"1"});
        if (cursor.moveToFirst()) {
            do {
                CostBreakdown item = new CostBreakdown();
                item.setSubtotal(cursor.getString(0));
                item.setDiscount(cursor.getString(1));
                item.setHandlingFee(cursor.getString(2));
                item.setQuantity(cursor.getString(3));
                item.setShipping(cursor.getString(4));
                item.setShippingCost(cursor.getString(5));
                item.setTotalCost(cursor.getString(6));
                item.setTax(cursor.getString(7));
                item.setServiceFee(cursor.getString(8));
                item.setInsuranceFee(cursor.getString(9));
                // skip rows whose values are missing or all zero
                if (!item.getTotalCost().contentEquals("")
                        && !item.getShippingCost().contentEquals("")
                        && !item.getServiceFee().contentEquals("")
                        && !item.getTax().contentEquals("")
                        && !item.getInsuranceFee().contentEquals("")
                        && (!item.getTotalCost().contentEquals("0")
                        || !item.getShippingCost().contentEquals("0")
                        || !item.getServiceFee().contentEquals("0")
                        || !item.getTax().contentEquals("0")
                        || !item.getInsuranceFee().contentEquals("0")))
                    resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * count(*) always returns exactly one row, so reading index 0 after moveToFirst needs no empty
     * check.
     */
    public boolean hasCurrencies() {
        String query = "select count(*) from " + currenciesTable;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        DatabaseManager.getInstance().close();
        return count > 0;
    }

    /**
     * Writes one news row without the newsExists check that insertNewsList performs. The table has
     * no key to conflict on, so a repeat call adds another row. Mapping: first name to title, last
     * name to link, email to description, phone to date, zip to language, state to source, street
     * to time, country to id, notes to img_url.
     */
    public void insertNews(ContactRecord news) {
        ContentValues values = new ContentValues();
        values.put(newsTitleColumn, news.getFirstName());
        values.put(linkColumn, news.getLastName());
        values.put(newsDescriptionColumn, news.getEmail());
        values.put(newsDateColumn, news.getPhone());
        values.put(languageColumn, news.getZip());
        values.put(sourceColumn, news.getState());
        values.put(newsTimeColumn, news.getStreet());
        values.put(newsIdColumn, news.getCountry());
        values.put(imgUrlColumn, news.getNotes());
        DatabaseManager.getInstance().openDatabase().insertWithOnConflict(newsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        DatabaseManager.getInstance().close();
    }

    /**
     * A null list does nothing. Each item is checked with newsExists on the same connection inside
     * the open transaction, so rows inserted earlier in this loop are already visible, and two
     * identical items in one list are stored once.
     */
    public void insertNewsList(List<ContactRecord> newsList) {
        if (newsList != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.beginTransaction();
            for (ContactRecord news : newsList) {
                if (!newsExists(news, db)) {
                    ContentValues values = new ContentValues();
                    values.put(newsTitleColumn, news.getFirstName());
                    values.put(linkColumn, news.getLastName());
                    values.put(newsDescriptionColumn, news.getEmail());
                    values.put(newsDateColumn, news.getPhone());
                    values.put(languageColumn, news.getZip());
                    values.put(sourceColumn, news.getState());
                    values.put(newsTimeColumn, news.getStreet());
                    values.put(newsIdColumn, news.getCountry());
                    values.put(imgUrlColumn, news.getNotes());
                    try {
                        db.insertWithOnConflict(newsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (Exception e) {
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            DatabaseManager.getInstance().close();
        }
    }

    /**
     * Date and time are TEXT, so the descending sort is by string. It follows time order only when
     * values are stored fixed-width with the largest unit first, the same YYYY.MM.DD form the
     * cutoff in deleteNewsOlderThan uses for dates.
     */
    public List<ContactRecord> getNewsByLanguage(String menu) {
        List<ContactRecord> resultsList = new ArrayList<ContactRecord>();
        String query = "SELECT  * FROM " + newsTable + " WHERE " + languageColumn + " = ? ORDER BY " + newsDateColumn + " DESC, " + newsTimeColumn + " DESC";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(menu)});
        if (cursor.moveToFirst()) {
            do {
                ContactRecord item = new ContactRecord();
                item.setFirstName(cursor.getString(0));
                item.setLastName(cursor.getString(1));
                item.setEmail(cursor.getString(2));
                item.setPhone(cursor.getString(3));
                item.setZip(cursor.getString(4));
                item.setState(cursor.getString(5));
                item.setStreet(cursor.getString(6));
                item.setCountry(cursor.getString(7));
                item.setNotes(cursor.getString(8));
                resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * The bind array follows the placeholder order: menu fills the language test and source fills
     * the source test, which is the reverse of the parameter order.
     */
    public List<ContactRecord> getNewsBySource(String source, String menu) {
        List<ContactRecord> resultsList = new ArrayList<ContactRecord>();
        String query = "SELECT  * FROM " + newsTable + " WHERE " + languageColumn + " = ? AND " + sourceColumn + " = ? ORDER BY " + newsDateColumn + " DESC, " + newsTimeColumn + " DESC";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(menu), String.valueOf(source)});
        if (cursor.moveToFirst()) {
            do {
                ContactRecord item = new ContactRecord();
                item.setFirstName(cursor.getString(0));
                item.setLastName(cursor.getString(1));
                item.setEmail(cursor.getString(2));
                item.setPhone(cursor.getString(3));
                item.setZip(cursor.getString(4));
                item.setState(cursor.getString(5));
                item.setStreet(cursor.getString(6));
                item.setCountry(cursor.getString(7));
                item.setNotes(cursor.getString(8));
                resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }

    /**
     * Builds an IN list from each item's country value, which holds the news id, each quoted by
     * DatabaseUtils.sqlEscapeString. For ids a1 and b'2 the clause becomes id IN ('a1','b''2').
     * Only rows that also match the given language and source are removed.
     */
    public void deleteNewsFromSource(String source, String language, List<ContactRecord> newsToDeleteList) {
        String idsString = "";
        for(int i=0; i<newsToDeleteList.size(); i++) {
            ContactRecord item = newsToDeleteList.get(i);
            if(i > 0) idsString += ",";
            idsString += DatabaseUtils.sqlEscapeString(String.valueOf(item.getCountry())); //news id
        }
        idsString = newsIdColumn + " IN (" + idsString + ")";
        String deleteString = languageColumn + "= ? AND " + sourceColumn + " = ? AND " + idsString;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(newsTable, deleteString, new String[] {String.valueOf(language), String.valueOf(source)});
        DatabaseManager.getInstance().close();
    }

    /**
     * Removes rows whose date text sorts before today's UTC date minus the given number of days,
     * formatted YYYY.MM.DD. With days 7 the cutoff is the date a week ago, and rows from that day
     * are kept because the test is strictly less. The comparison is textual, so only dates stored
     * in that same form line up with the cutoff.
     */
    public void deleteNewsOlderThan(int days) {
        String query = newsDateColumn + " < strftime('%Y.%m.%d', date('now'), '-" + days + " days')";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(newsTable, query, null);
        DatabaseManager.getInstance().close();
    }

    /**
     * Uses the same cutoff as deleteNewsOlderThan but returns ids, so calling it first on the same
     * day gives the ids of the rows that delete will remove.
     */
    public ArrayList<String> getOldNewsIds(int days) {
        String query = "SELECT " + newsIdColumn + " FROM " + newsTable + " WHERE " + newsDateColumn + " < strftime('%Y.%m.%d', date('now'), '-" + days + " days')";
        ArrayList<String> newsIds = new ArrayList<String>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                newsIds.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return newsIds;
    }

    /**
     * Last step of the banner refresh: deletes the language's rows whose should_keep is anything
     * but 1, that is, those reset by resetBannerKeep and not marked again by insertBanner or
     * keepBanner.
     */
    public void deleteBannersNotKept(String menu) {
        String query = shouldKeepColumn + " != 1 AND " + languageColumn + " = ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(bannersTable, query, new String[] {String.valueOf(menu)});
        DatabaseManager.getInstance().close();
    }

    /**
     * Marks an existing banner as current without rewriting its other columns; if no row has that
     * id, nothing changes.
     */
    public void keepBanner(UserProfile banner) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put(shouldKeepColumn, "1");
        db.update(bannersTable, values, bannerIdColumn + " = ?", new String[] {String.valueOf(banner.getPhone())});
        DatabaseManager.getInstance().close();
    }

    /**
     * Returns the first row matching all five values, or null. The bind array is ordered title,
     * language, date, time, source to match the placeholders, not the parameter order.
     */
    public ContactRecord findRecord(String newsTitle, String newsDate, String newsTime, String menu, String source) {
        ContactRecord item = null;
        String query = "SELECT  * FROM " + newsTable + " WHERE " + newsTitleColumn + " = ? AND " + languageColumn + " = ? AND " + newsDateColumn + " = ? AND " + newsTimeColumn + " = ? AND " + sourceColumn + " = ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {newsTitle, menu, newsDate, newsTime, source});
        if (cursor.moveToFirst()) {
            item = new ContactRecord();
            item.setFirstName(cursor.getString(0));
            item.setLastName(cursor.getString(1));
            item.setEmail(cursor.getString(2));
            item.setPhone(cursor.getString(3));
            item.setZip(cursor.getString(4));
            item.setState(cursor.getString(5));
            item.setStreet(cursor.getString(6));
            item.setCountry(cursor.getString(7));
            item.setNotes(cursor.getString(8));
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return item;
    }

    /**
     * id has no unique constraint here, so when several rows share an id only the first row
     * returned is used; null when none match.
     */
    public ContactRecord getNewsById(String newsId) {
        ContactRecord item = null;
        String query = "SELECT  * FROM " + newsTable + " WHERE " + newsIdColumn + " = ?";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(newsId)});
        if (cursor.moveToFirst()) {
            item = new ContactRecord();
            item.setFirstName(cursor.getString(0));
            item.setLastName(cursor.getString(1));
            item.setEmail(cursor.getString(2));
            item.setPhone(cursor.getString(3));
            item.setZip(cursor.getString(4));
            item.setState(cursor.getString(5));
            item.setStreet(cursor.getString(6));
            item.setCountry(cursor.getString(7));
            item.setNotes(cursor.getString(8));
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return item;
    }

    /**
     * Matches on title, date, language, source and time rather than on id. Only the title is bound
     * as is; the other four go through String.valueOf, which turns a null field into the text
     * "null" and matches it literally. The method opens and closes its own connection only when db
     * is null.
     */
    public boolean newsExists(ContactRecord news, SQLiteDatabase db) {
        boolean closeDb = false;
        if(db == null) {
            db = DatabaseManager.getInstance().openDatabase();
            closeDb = true;
        }
        String query = "SELECT * FROM " + newsTable + " WHERE " + newsTitleColumn + "= ? AND " + newsDateColumn + "= ? AND " + languageColumn + "= ? AND " + sourceColumn + " = ? AND " + newsTimeColumn + " = ?";
        Cursor cursor = db.rawQuery(query, new String[] {news.getFirstName(), String.valueOf(news.getPhone()),
                String.valueOf(news.getZip()), String.valueOf(news.getState()), String.valueOf(news.getStreet())});
        if (cursor.getCount() != 0) {
            cursor.close();
            if(closeDb) DatabaseManager.getInstance().close();
            return true;
        }
        cursor.close();
        if(closeDb) DatabaseManager.getInstance().close();
        return false;
    }

    /**
     * Rows come back sorted by id as text, descending. should_keep at index 10 is not read into
     * the profile.
     */
    public List<UserProfile> getBanners(String menu) {
        List<UserProfile> resultsList = new ArrayList<UserProfile>();
        String query = "SELECT * FROM " + bannersTable + " WHERE " + languageColumn + " = ? ORDER BY " + bannerIdColumn + " DESC";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(menu)});
        if (cursor.moveToFirst()) {
            do {
                UserProfile item = new UserProfile();
                item.setPhone(cursor.getString(0));
                item.setLastName(cursor.getString(1));
                item.setEmail(cursor.getString(2));
                item.setFirstName(cursor.getString(3));
                item.setMiddleName(cursor.getString(4));
                item.setAddress(cursor.getString(5));
                item.setCity(cursor.getString(6));
                item.setRegion(cursor.getString(7));
                item.setPostalCode(cursor.getString(8));
                item.setCountry(cursor.getString(9));
                item.setSubscribed(cursor.getInt(11) == 1);
                resultsList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().close();
        return resultsList;
    }
}
