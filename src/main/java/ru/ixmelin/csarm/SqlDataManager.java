/*
 * Keeps the app's local SQLite store behind one shared helper instance obtained through
 * getManager. The store holds orders with their rows, extra rows, photos and web links, plus
 * notifications, messages, device status history and a SOAP exchange log. Most public methods get
 * a database handle from the helper and pass it to a private overload that builds the
 * ContentValues or the query. Orders are keyed by their text identifier, and every child table
 * stores that identifier in its OrderID or Object column rather than the numeric _ID. Flags such
 * as IsSent and Uploaded track what still has to reach the server: writers store 0, query methods
 * select the 0 rows, and mark methods change them. New database files get their schema from
 * onCreate, while older files go through the chained updateToN steps in onUpgrade.
 */
package ru.ixmelin.csarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

/**
 * Extends SQLiteOpenHelper, so the file is opened only on the first getReadableDatabase or
 * getWritableDatabase call, and that first open is when onCreate or onUpgrade runs.
 */
public class SqlDataManager extends SQLiteOpenHelper {
    /**
     * Name of the database file the helper opens; changing it makes the app start again from an
     * empty database.
     */
    static final String DB_NAME = "innerDB";
    /**
     * Schema version compared with the one stored in the file. Raising it needs a new updateToN
     * step, a matching branch in onUpgrade and, for a fresh install, a call from onCreate unless
     * the CREATE statements already cover the change.
     */
    static final int version = 6;
    /**
     * Shared helper, created on the first getManager call and returned unchanged by every later
     * call.
     */
    private static SqlDataManager instance = null;
    
    // ********************************************************************************
    //                                Таблица истории
    // ********************************************************************************
    static final String STATUS_TABLE = "StatusHistory";         // название таблицы истории
    /**
     * Every table names its key column "_ID", so the join queries below alias each selected column
     * to keep the tables apart.
     */
    static final String STAT_ID = "_ID";                        // автоинкремент записи
    /**
     * Filled with the current Calendar time in milliseconds by writeToHistory; getHistory sorts on
     * it, oldest first.
     */
    static final String STAT_DATE = "StatDate";                 // дата измерения статуса в формате long
    static final String STAT_BATTERY = "Battery";               // заряд батареи устройства на момент записи
    static final String STAT_LATITUDE = "Latitude";
    static final String STAT_LONGITUDE = "Longitude";
    /**
     * writeToHistory stores 0 and markAsSent stores 1. getHistory returns only rows that are still
     * 0.
     */
    static final String STAT_SENT = "IsSent";                   //получил ли сервис эту запись и записал ли ее на сервер

    // ********************************************************************************
    //                                Таблица уведомлений
    // ********************************************************************************
    static final String NOTIFICATIONS_TABLE = "Notifications";  // название таблицы уведомлений
    static final String NOTIFICATIONS_ID = "_ID";               // автоинкремент записи
    /**
     * Holds the order's text identifier, the same value as the order table's Identifer column, and
     * getNotifications joins on it.
     */
    static final String NOTIFICATIONS_OBJECT = "Object";        // идентификатор заказа
    /**
     * Milliseconds. The private writer stores the order's dateToDo here, and getNotifications
     * filters on it with a range that includes both ends.
     */
    static final String NOTIFICATIONS_TIME = "Time";            // время уведомления
    /**
     * Compared with the NewMessageNotification type constants; the private writer keeps one row
     * per order and type.
     */
    static final String NOTIFICATIONS_TYPE = "Type";            // тип уведомления

    // ********************************************************************************
    //                                Таблица сообщений
    // ********************************************************************************
    static final String MESSAGE_TABLE = "MessageTable";         // таблица сообщений
    static final String MESSAGE_ID = "_ID";                     // автоинкремент записи
    /**
     * Stored as a number parsed from the string passed to writeMessage; getMessages sorts on it,
     * newest first.
     */
    static final String MESSAGE_DATE = "MessageDate";           // дата отправки сообщения
    static final String MESSAGE_THEME = "MessageTheme";         // тема сообщения
    static final String MESSAGE_TEXT = "MessageText";           // текст сообщения            

    // ********************************************************************************
    //                                Таблица строк заказа
    // ********************************************************************************
    static final String ORDER_ROWS_TABLE = "OrderRows";         // таблица строк
    static final String ORDER_ROWS_ID = "_ID";                  // автоинкремент записи
    static final String ORDER_ROWS_ORDER = "OrderID";           // ID заказа
    /**
     * Forms a unique key together with OrderID, so rewriting the same row number of an order
     * replaces the earlier row.
     */
    static final String ORDER_ROWS_NUMBER = "RowID";            // код строки
    static final String ORDER_ROWS_COUNT = "Count";             // количество строки
    static final String ORDER_ROWS_PRICE = "price";             // цена строки
    static final String ORDER_ROWS_DESCRIPTION = "Description"; // описание строки

    // ********************************************************************************
    //                                Таблица доп. строк заказа
    // ********************************************************************************
    static final String ORDER_ADD_TABLE = "OrderAdditionaly";   // таблица доп строк
    static final String ORDER_ADD_ID = "_ID";                   // автоинкремент записи
    static final String ORDER_ADD_ORDER = "OrderID";            // ID заказа
    /**
     * Forms a unique key together with OrderID, so the description serves as the identity of an
     * extra row within its order.
     */
    static final String ORDER_ADD_DESCRIPTION = "Description";  // Наименование
    /**
     * Stored as TEXT, unlike the REAL count in the main order rows table.
     */
    static final String ORDER_ADD_COUNT = "Count";              // количество строки
    
    // ********************************************************************************
    //                                Таблица фото заказа
    // ********************************************************************************
    static final String ORDER_PHOTOS_TABLE = "OrderPhotos";     // таблица фото
    static final String ORDER_PHOTOS_ID = "_ID";                // автоинкремент записи
    static final String ORDER_PHOTOS_ORDER = "OrderID";         // ID заказа
    /**
     * Forms the unique key together with OrderID; the same pair also identifies an entry in the
     * photo delete queue.
     */
    static final String ORDER_PHOTOS_PATH = "Path";             // путь загруженного фото
    static final String ORDER_PHOTOS_DOC = "PhotoDoc";          // фотография документа заказа
    static final String ORDER_PHOTOS_AFTER = "PhotoAfter";      // фотография после выполнения
    /**
     * 0 until updatePhotoStatus changes it; getPhotosToUpload and allPhotoUploaded look for rows
     * that are still 0.
     */
    static final String ORDER_PHOTOS_UPLOADED = "Uploaded";     // признак загрузки фото на сервер 

    // ********************************************************************************
    //                                Таблица веб фото заказа
    // ********************************************************************************
    static final String ORDER_WEB_PHOTOS_TABLE = "WebPhotos";   // таблица фото в вебе
    static final String ORDER_WEB_PHOTOS_ID = "_ID";            // автоинкремент записи
    static final String ORDER_WEB_PHOTOS_ORDER = "OrderID";     // ID заказа
    /**
     * Forms a unique key together with OrderID, so a link repeated for the same order is stored
     * only once.
     */
    static final String ORDER_WEB_PHOTOS_LINK = "WebPhotoLink"; // ссылка на фото в вебе

    // ********************************************************************************
    //                                Таблица веб аудио заказа
    // ********************************************************************************
    static final String ORDER_WEB_AUDIO_TABLE = "WebAudio";     // таблица аудио в вебе
    static final String ORDER_WEB_AUDIO_ID = "_ID";             // автоинкремент записи
    static final String ORDER_WEB_AUDIO_ORDER = "OrderID";      // ID заказа
    static final String ORDER_WEB_AUDIO_LINK = "WebAudioLink";  // ссылка на аудио в вебе

    // ********************************************************************************
    //                                Таблица заказов
    // ********************************************************************************
    static final String ORDER_TABLE = "OrderTable";             // таблица заказов
    static final String ORDER_ID = "_ID";                       // автоинкремент записи
    /**
     * Unique key of the order table. All order lookups and updates in this class match on it,
     * never on _ID.
     */
    static final String ORDER_IDENTIFER = "Identifer";          // идентификатор заказа (guid)
    static final String ORDER_DATE = "Date";                    // дата заказа
    static final String ORDER_START_DATE = "StartDate";         // дата начала выполнения заказа
    static final String ORDER_FINISH_DATE = "FibishDate";       // дата завершения заказа
    static final String ORDER_NUMBER = "Number";                // номер заказа
    static final String ORDER_NUMBER_WEB = "NumberWeb";         // номер заказа из ПРПУ или ПРПП
    static final String ORDER_TIME_TO_FINISH = "TimeToFinish";  // время до конца выполнения
    static final String ORDER_SUMM = "Sum";                     // сумма заказа
    static final String ORDER_COMISSION = "Commission";         // комиссия начисления
    static final String ORDER_ADRESS = "Addres";                // адрес заказа
    static final String ORDER_CLIENT = "Client";                // наименование клиента
    static final String ORDER_PHONE = "Phone";                  // телефон заказчика
    static final String ORDER_PHONE_COMMENT = "PhoneComment";   // Комментарий к телефону заказчика
    /**
     * Milliseconds. It orders getOrders and getOrdersComplited, sets the time of both
     * notifications written with the order, and is compared with the cutoff in
     * getPhotosToDelete(long).
     */
    static final String ORDER_TODO = "dateToDo";                // дата выполнения заказа
    static final String ORDER_GROUP = "OrderGroup";             // ссылка на группу заказов (не гуид)
    static final String ORDER_IMAGE = "Image";                  // ссылка на фото
    /**
     * Declared LONG, which SQLite gives NUMERIC affinity, so fractional coordinates are still kept
     * as real values.
     */
    static final String ORDER_LATITUDE = "Latitude";            // широта заказа
    static final String ORDER_LONGITUDE = "Longitude";          // долгота заказа
    static final String ORDER_DESCRIPTION = "Description";      // Наименование замлки
    static final String ORDER_COMMENT = "Comment";              // Комментарий к заказу
    /**
     * writeOrder sets it to 0. getOrders and getOrdersComplited split orders by whether it holds
     * one of four OrderHelper statuses.
     */
    static final String ORDER_STATUS = "Status";                // статус заказа
    /**
     * writeOrder and markOrderToSent set it to 0, and markOrderAsSent sets it to 1.
     * getOrdersToUpdate and getOrderUploaded read it.
     */
    static final String ORDER_STATUS_UPLOADED = "Uploaded";     // 0 - неотправлен, 1 отправлен
    static final String ORDER_AFTER_PHOTO = "AfterPhoto";       // Нужно ли загрузить фото документа
    static final String ORDER_BSO_PHOTO = "BsoPhoto";           // Нужно ли загрузить фото документа после выполнения
    /**
     * markOrderAsCalled sets it to 1. writeOrder does not include it, so when writeOrder replaces
     * an existing order the new row holds NULL here.
     */
    static final String ORDER_CALLED = "Called";                // Помечает исполнителю, что он позвонил(true сервер не обновлять)
    /**
     * Written by updateOrderStatus together with the status.
     */
    static final String ORDER_STATUS_MESSAGE = "StatusMessage"; // Сообщение сервера для исполнителя

    // ********************************************************************************
    //                                Таблица удаления фото заказа
    // ********************************************************************************
    static final String ORDER_PHOTOS_DELETE_TABLE = "OrderPhotosDelete";// таблица фото для удаления
    static final String ORDER_PHOTOS_DELETE_ID = "_ID";                  // автоинкремент записи
    static final String ORDER_PHOTOS_DELETE_ORDER = "OrderID";           // ID заказа
    /**
     * Forms a unique key together with OrderID, so queuing the same photo twice leaves one entry.
     */
    static final String ORDER_PHOTOS_DELETE_PATH = "Path";               // путь загруженного фото

    // ********************************************************************************
    //                                Таблица лога сообщений
    // ********************************************************************************
    static final String SOAP_LOG_TABLE = "SoapLog";
    static final String SOAP_LOG_ID = "_ID";
    /**
     * Current Calendar time in milliseconds at write time; getSoapLog sorts on it, newest first.
     */
    static final String SOAP_LOG_DATE = "SoapDate";
    /**
     * getSoapLog filters on this column when it is given a non-null command.
     */
    static final String SOAP_LOG_COMMAND = "SoapCommand";
    static final String SOAP_LOG_REQUEST = "SoapRequest";
    static final String SOAP_LOG_RESULT = "SoapResult";
    
    /**
     * Private, so code outside the class can obtain the helper only through getManager and shares
     * one instance. Only DB_NAME and version are passed, with the default cursor factory.
     */
    private SqlDataManager(Context context) {
        super(context, DB_NAME, null, version);
    }
    /**
     * Synchronized so that two threads calling at the same time cannot both find instance null and
     * build two helpers. The context of the first call is the one the helper keeps; contexts
     * passed later are ignored.
     */
    public static synchronized SqlDataManager getManager(Context context) {
        initialize(context);
        return instance;
    }
    /**
     * Has no lock of its own and relies on getManager, its only caller, to let one thread in at a
     * time.
     */
    static private void initialize(Context context) {
        if (null == instance) {
            instance = new SqlDataManager(context);
        }
    }

    /**
     * Runs once, when the database file does not exist yet, and builds every table directly at the
     * current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.STATUS_TABLE + " (" +
                SqlDataManager.STAT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.STAT_BATTERY + " INTEGER, " +
                SqlDataManager.STAT_SENT + " INTEGER, " +
                SqlDataManager.STAT_DATE + " LONG, " +
                SqlDataManager.STAT_LATITUDE + " DOUBLE, " +
                SqlDataManager.STAT_LONGITUDE + " DOUBLE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.NOTIFICATIONS_TABLE + " (" +
                SqlDataManager.NOTIFICATIONS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.NOTIFICATIONS_OBJECT + " TEXT, " +
                SqlDataManager.NOTIFICATIONS_TYPE + " INTEGER, " +
                SqlDataManager.NOTIFICATIONS_TIME + " LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.MESSAGE_TABLE + " (" +
                SqlDataManager.MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.MESSAGE_DATE + " LONG, " +
                SqlDataManager.MESSAGE_THEME + " TEXT, " +
                SqlDataManager.MESSAGE_TEXT + " TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_ROWS_TABLE + " (" +
                SqlDataManager.ORDER_ROWS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_ROWS_ORDER + " TEXT, " +
                SqlDataManager.ORDER_ROWS_NUMBER + " INTEGER, " +
                SqlDataManager.ORDER_ROWS_COUNT + " REAL, " +
                SqlDataManager.ORDER_ROWS_PRICE + " REAL, " +
                SqlDataManager.ORDER_ROWS_DESCRIPTION + " TEXT, " +
                "UNIQUE (" + SqlDataManager.ORDER_ROWS_ORDER + "," + SqlDataManager.ORDER_ROWS_NUMBER + ")" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_ADD_TABLE + " (" +
                SqlDataManager.ORDER_ADD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_ADD_ORDER + " TEXT, " +
                SqlDataManager.ORDER_ADD_COUNT + " TEXT, " +
                SqlDataManager.ORDER_ADD_DESCRIPTION + " TEXT, " +
                "UNIQUE (" + SqlDataManager.ORDER_ADD_ORDER + "," + SqlDataManager.ORDER_ADD_DESCRIPTION + ")" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_PHOTOS_TABLE + " (" +
                SqlDataManager.ORDER_PHOTOS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_PHOTOS_PATH + " TEXT, " +
                SqlDataManager.ORDER_PHOTOS_ORDER + " TEXT, " +
                SqlDataManager.ORDER_PHOTOS_DOC + " INTEGER, " +
                SqlDataManager.ORDER_PHOTOS_AFTER + " INTEGER, " +
                SqlDataManager.ORDER_PHOTOS_UPLOADED + " INTEGER, " +
                "UNIQUE (" + SqlDataManager.ORDER_PHOTOS_ORDER + "," + SqlDataManager.ORDER_PHOTOS_PATH + ")" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_WEB_PHOTOS_TABLE + " (" +
                SqlDataManager.ORDER_WEB_PHOTOS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_WEB_PHOTOS_LINK + " TEXT, " +
                SqlDataManager.ORDER_WEB_PHOTOS_ORDER + " TEXT, " +
                "UNIQUE (" + SqlDataManager.ORDER_WEB_PHOTOS_LINK + "," + SqlDataManager.ORDER_WEB_PHOTOS_ORDER + ")" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_WEB_AUDIO_TABLE + " (" +
                SqlDataManager.ORDER_WEB_AUDIO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_WEB_AUDIO_LINK + " TEXT, " +
                SqlDataManager.ORDER_WEB_AUDIO_ORDER + " TEXT, " +
                "UNIQUE (" + SqlDataManager.ORDER_WEB_AUDIO_LINK + "," + SqlDataManager.ORDER_WEB_AUDIO_ORDER + ")" + ");");
        // The UNIQUE constraint on Identifer lets writeOrder use replace as an insert-or-overwrite
        // keyed on the order identifier.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_TABLE + " (" +
                SqlDataManager.ORDER_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                SqlDataManager.ORDER_IDENTIFER + " TEXT, " +
                SqlDataManager.ORDER_DATE + " LONG, " +
                SqlDataManager.ORDER_START_DATE + " LONG, " +
                SqlDataManager.ORDER_FINISH_DATE + " LONG, " +
                SqlDataManager.ORDER_TODO + " LONG, " +
                SqlDataManager.ORDER_NUMBER + " TEXT, " +
                SqlDataManager.ORDER_NUMBER_WEB + " TEXT, " +
                SqlDataManager.ORDER_TIME_TO_FINISH + " INTEGER, " +
                SqlDataManager.ORDER_STATUS_UPLOADED + " INTEGER, " +
                SqlDataManager.ORDER_SUMM + " REAL, " +
                SqlDataManager.ORDER_COMISSION + " REAL, " +
                SqlDataManager.ORDER_ADRESS + " TEXT, " +
                SqlDataManager.ORDER_PHONE + " TEXT, " +
                SqlDataManager.ORDER_PHONE_COMMENT + " TEXT, " +
                SqlDataManager.ORDER_GROUP + " TEXT, " +
                SqlDataManager.ORDER_IMAGE + " TEXT, " +
                SqlDataManager.ORDER_DESCRIPTION + " TEXT, " + 
                SqlDataManager.ORDER_COMMENT + " TEXT, " +
                SqlDataManager.ORDER_STATUS + " INTEGER, " +
                SqlDataManager.ORDER_AFTER_PHOTO + " INTEGER, " +
                SqlDataManager.ORDER_BSO_PHOTO + " INTEGER, " +
                SqlDataManager.ORDER_CALLED + " INTEGER, " +
                SqlDataManager.ORDER_LATITUDE + " LONG, " +
                SqlDataManager.ORDER_LONGITUDE + " LONG, " +
                SqlDataManager.ORDER_CLIENT + " TEXT, " + 
                SqlDataManager.ORDER_STATUS_MESSAGE + " TEXT, " +
                "UNIQUE (" + SqlDataManager.ORDER_IDENTIFER + ")" + ");");
        // A new install creates the tables added in versions 5 and 6 through the upgrade steps
        // themselves. updateTo2 to updateTo4 are not called because the CREATE statements above
        // already contain the columns they add.
        updateTo5(db);
        updateTo6(db);
    }
    
    /**
     * Each step runs when the stored version is below that step's version and the target is at or
     * above it. A file at version 3 opened at version 6 therefore runs updateTo4, updateTo5 and
     * updateTo6, in that order.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (newVersion >= 2 && oldVersion <= 1) {
            updateTo2(db);
        }
        if (newVersion >= 3 && oldVersion <= 2) {
            updateTo3(db);
        }
        if (newVersion >= 4 && oldVersion <= 3) {
            updateTo4(db);
        }        
        if (newVersion >= 5 && oldVersion <= 4) {
            updateTo5(db);
        }        
        if (newVersion >= 6 && oldVersion <= 5) {
            updateTo6(db);
        }        
    }
    
    /**
     * Дополнительные поля для таблиц
     * @param db
     */
    private void updateTo2(final SQLiteDatabase db) {
        // Adds PhotoDoc; ALTER TABLE ADD COLUMN leaves existing photo rows with NULL in the new
        // column.
        db.execSQL("alter table " + SqlDataManager.ORDER_PHOTOS_TABLE +                  " add column " + SqlDataManager.ORDER_PHOTOS_DOC + " INTEGER;");
    }
    private void updateTo3(final SQLiteDatabase db) {
        // Adds the theme column; messages stored before the change keep NULL as their theme.
        db.execSQL("alter table " + SqlDataManager.MESSAGE_TABLE +                       " add column " + SqlDataManager.MESSAGE_THEME + " TEXT;");
    }
    private void updateTo4(final SQLiteDatabase db) {
        // Adds PhotoAfter; photo rows that already exist get NULL in it.
        db.execSQL("alter table " + SqlDataManager.ORDER_PHOTOS_TABLE +                  " add column " + SqlDataManager.ORDER_PHOTOS_AFTER + " INTEGER;");
    }  
    private void updateTo5(final SQLiteDatabase db) {
        // IF NOT EXISTS lets both onCreate and onUpgrade call this step without failing on a table
        // that is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.ORDER_PHOTOS_DELETE_TABLE + " (" +
                SqlDataManager.ORDER_PHOTOS_DELETE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +  
                SqlDataManager.ORDER_PHOTOS_DELETE_PATH + " TEXT, " + 
                SqlDataManager.ORDER_PHOTOS_DELETE_ORDER + " TEXT, " + 
                                "UNIQUE (" + SqlDataManager.ORDER_PHOTOS_DELETE_ORDER + "," + SqlDataManager.ORDER_PHOTOS_DELETE_PATH + ")" + ");");                
    }
        private void updateTo6(final SQLiteDatabase db) {
        // Also uses IF NOT EXISTS for the same reason. The table has no unique key, so every log
        // write adds a new row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SqlDataManager.SOAP_LOG_TABLE + " (" +
                SqlDataManager.SOAP_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +  
                SqlDataManager.SOAP_LOG_DATE + " LONG, " + 
                SqlDataManager.SOAP_LOG_COMMAND + " TEXT, " + 
                SqlDataManager.SOAP_LOG_REQUEST + " TEXT, " + 
                SqlDataManager.SOAP_LOG_RESULT + " TEXT" + ");");                
    }

    /**
     * Вставка одного значения в историю, старые значения возвращают при помощи getHistory()
     * @param battery - Заряд батареи
     * @param latitude - Координата широты
     * @param longitude - координата долготы
     */
    public void writeToHistory(final int battery, final double latitude, final double longitude){
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        // The stored date is the moment of writing, not a time supplied by the caller.
        cv.put(STAT_DATE, Calendar.getInstance().getTimeInMillis());
        cv.put(STAT_BATTERY, battery);
        cv.put(STAT_LATITUDE, latitude);
        cv.put(STAT_LONGITUDE, longitude);
        // 0 marks the row as not yet sent, so getHistory returns it until markAsSent changes the
        // flag.
        cv.put(STAT_SENT, 0);
        db.insert(STATUS_TABLE, null, cv);
    }
    
    /**
     * Expects a cursor with _ID, StatDate, Battery, Latitude and Longitude, such as the one
     * getHistory returns; getColumnIndexOrThrow throws IllegalArgumentException when a column is
     * missing. It writes each row back by _ID with IsSent set to 1 and the other four values
     * copied unchanged from the cursor. It then closes the cursor, so the caller must not use it
     * afterwards.
     */
    public void markAsSent(Cursor values){
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();

        // moveToFirst resets the position, so every row is marked even if the caller already moved
        // the cursor; the loop below handles the rest. With an empty cursor both calls return
        // false and nothing is updated.
        if(values.moveToFirst()) {
            cv.put(STAT_DATE, values.getLong(values.getColumnIndexOrThrow(STAT_DATE)));
            cv.put(STAT_BATTERY, values.getInt(values.getColumnIndexOrThrow(STAT_BATTERY)));
            cv.put(STAT_LATITUDE, values.getDouble(values.getColumnIndexOrThrow(STAT_LATITUDE)));
            cv.put(STAT_LONGITUDE, values.getDouble(values.getColumnIndexOrThrow(STAT_LONGITUDE)));
            cv.put(STAT_SENT, 1); 
            db.update(STATUS_TABLE, cv, STAT_ID + " = ?", new String[] { String.valueOf(values.getInt(values.getColumnIndexOrThrow(STAT_ID))) });
        }
        // cv is reused across rows, and each pass overwrites all five keys, so no value from one
        // row carries over to the next.
        while(values.moveToNext())
        {
            cv.put(STAT_DATE, values.getLong(values.getColumnIndexOrThrow(STAT_DATE)));
            cv.put(STAT_BATTERY, values.getInt(values.getColumnIndexOrThrow(STAT_BATTERY)));
            cv.put(STAT_LATITUDE, values.getDouble(values.getColumnIndexOrThrow(STAT_LATITUDE)));
            cv.put(STAT_LONGITUDE, values.getDouble(values.getColumnIndexOrThrow(STAT_LONGITUDE)));
            cv.put(STAT_SENT, 1); 
            db.update(STATUS_TABLE, cv, STAT_ID + " = ?", new String[] { String.valueOf(values.getInt(values.getColumnIndexOrThrow(STAT_ID))) });
        }
        values.close();
    }
    
    /**
     * Returns only unsent rows, oldest first. The caller owns the cursor and can pass it to
     * markAsSent, which closes it.
     */
    public Cursor getHistory(){
        SQLiteDatabase db = this.getReadableDatabase();
        String columns[] = { STAT_ID, STAT_DATE, STAT_BATTERY, STAT_LATITUDE, STAT_SENT, STAT_LONGITUDE };
        String orderBy = STAT_DATE + " ASC";
        return db.query(STATUS_TABLE, columns, STAT_SENT + " = 0", null, null, null, orderBy);
    }
    
    /**
     * Записывает заказ в базу SQLite
     * @param date - дата заказа
     * @param number - номер заказа
     * @param numberWeb - номер ссылочный (используется в ПРПУ или ПРПП)
     * @param name - Клиент
     * @param timeToFinish - дней до выполнения
     * @param sum - сумма заказа
     * @param commission - комиссия исполнителя
     * @param address - адрес выполнения
     * @param phone - телефон для связи
     * @param phoneComment - комментарий к телефону
     * @param orderID - идентификатор заказа можно любой кроме будет обновлять сущесвующий если позволит таблица
     * @param description - наименование шаблона заказа
     * @param dateToDo - дата завершения выпонения заказа
     * @param group - идентификатор шаблона (по нему получаются данные с сервера)
     * @param image - наименование картинки шаблона
     * @param comment - комментарий к заказу (авто-коментарий, не ПРПУ или ПРПП)
     */
    private void writeOrder(final SQLiteDatabase db, final long date, final String number, final String numberWeb, final String name, 
            final int timeToFinish, final float sum, final float commission, final String address, final String phone, final String phoneComment, 
            final String orderID, final String description, final long dateToDo, final String group, final String image,
            final String comment, final double latitude, final double longitude) {
        // Status and Uploaded are always forced to 0, so writing an order again puts it back to
        // status 0 and makes getOrdersToUpdate return it.
        ContentValues cv = new ContentValues();
        cv.put(ORDER_DATE             , date          );
        cv.put(ORDER_NUMBER           , number        );
        cv.put(ORDER_NUMBER_WEB       , numberWeb     );
        cv.put(ORDER_CLIENT           , name          );
        cv.put(ORDER_TIME_TO_FINISH   , timeToFinish  );
        cv.put(ORDER_STATUS_UPLOADED  , 0             );
        cv.put(ORDER_SUMM             , sum           );
        cv.put(ORDER_COMISSION        , commission    );
        cv.put(ORDER_ADRESS           , address       );
        cv.put(ORDER_PHONE            , phone         );
        cv.put(ORDER_PHONE_COMMENT    , phoneComment  );
        cv.put(ORDER_LATITUDE         , latitude      );
        cv.put(ORDER_STATUS           , 0             );
        cv.put(ORDER_LONGITUDE        , longitude     );
        cv.put(ORDER_COMMENT          , comment       );
        cv.put(ORDER_IDENTIFER        , orderID       );
        cv.put(ORDER_DESCRIPTION      , description  );
        cv.put(ORDER_TODO             , dateToDo       );
        cv.put(ORDER_GROUP            , group  );
        cv.put(ORDER_IMAGE            , image  );        
        // REPLACE deletes any row with the same Identifer and inserts a new one with a new _ID.
        // Columns left out of cv, such as Called, StartDate, FinishDate, AfterPhoto, BsoPhoto and
        // StatusMessage, therefore become NULL on a rewrite.
        db.replace(ORDER_TABLE, null, cv);
        // Two notification types, 0 and 1, are set for the same moment, dateToDo. A rewrite of the
        // order replaces its pair.
        writeOrderNotifications(db, orderID, dateToDo, NewMessageNotification.NOTIFICATION_DAILY);
        writeOrderNotifications(db, orderID, dateToDo, NewMessageNotification.NOTIFICATION_HOURLY);
    }    

    /**
     * Opens a writable handle and passes every argument unchanged to the private overload.
     */
    public void writeOrder(final long date, final String number, final String numberWeb, final String name, 
            final int timeToFinish, final float sum, final float commission, final String address, final String phone, final String phoneComment, 
            final String orderID, final String description, final long dateToDo, final String group, final String image,
            final String comment, final double latitude, final double longitude) {
        SQLiteDatabase db = this.getWritableDatabase();
        writeOrder(db, date, number, numberWeb, name, timeToFinish, sum, 
            commission, address, phone, phoneComment, orderID, description, 
            dateToDo, group, image, comment, latitude, longitude);
    }
    
    /**
     * Updates the status and the server message of the order with this identifier; an unknown
     * identifier updates no row. The Uploaded flag is not touched here.
     */
    public void updateOrderStatus(final String orderID, final int status, final String statusMessage) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        cv.put(ORDER_STATUS, status);
        cv.put(ORDER_STATUS_MESSAGE, statusMessage);
        // String.valueOf turns a null orderID into the text "null", and the query then matches
        // only an order stored with that text.
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ String.valueOf(orderID) });
        // Only these three statuses remove both reminders, so getNotifications stops returning
        // them. Every other status, including closed and reclamation, leaves the notifications in
        // place.
        if (
            status == OrderHelper.STATUS_FINISHED || 
            status == OrderHelper.STATUS_CLIENT_REFUSED || 
            status == OrderHelper.STATUS_REFUSED
                ){
            deleteOrderNotifications(orderID, NewMessageNotification.NOTIFICATION_DAILY);
            deleteOrderNotifications(orderID, NewMessageNotification.NOTIFICATION_HOURLY);
        }
    }
    
    /**
     * Uses the unique (OrderID, RowID) pair. If row 2 of order A is written twice, one row remains
     * with the second call's count, description and price, under a new _ID.
     */
    private void writeOrderTableRow(final SQLiteDatabase db, final int rowID, final float count, 
            final String description, final float price, final String orderID){
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ROWS_COUNT, count);
        cv.put(ORDER_ROWS_NUMBER, rowID);
        cv.put(ORDER_ROWS_DESCRIPTION, description);
        cv.put(ORDER_ROWS_PRICE, price);
        cv.put(ORDER_ROWS_ORDER, orderID);
        db.replace(ORDER_ROWS_TABLE, null, cv);
    }
    
    /**
     * Opens a writable handle and hands the row to the private overload.
     */
    public void writeOrderTableRow(final int rowID, final float count, 
            final String description, final float price, final String orderID){

        SQLiteDatabase db = this.getWritableDatabase();
        writeOrderTableRow(db, rowID, count, description, price, orderID);
        
    }

    /**
     * Записывает в базу уведомление заказа
     * @param orderID - идентификатор заказа
     * @param time - время уведомления
     * @param type - тип уведомления
     */
    private void writeOrderNotifications(final SQLiteDatabase db, final String orderID, final long time, final int type){
        // The table has no uniqueness key, so the order's earlier notification of this type goes first
        deleteOrderNotifications(orderID, type);
        ContentValues cv = new ContentValues();
        cv.put(NOTIFICATIONS_OBJECT, orderID);
        cv.put(NOTIFICATIONS_TIME, time);
        cv.put(NOTIFICATIONS_TYPE, type);       
        db.replace(NOTIFICATIONS_TABLE, null, cv);
    }
    
    /**
     * Unlike the private overload, this inserts without removing earlier rows. Repeated calls for
     * the same order and type therefore leave several rows, and getNotifications returns each one
     * that falls in its range.
     */
    public void writeOrderNotifications(final String orderID, final long time, final int type){
        SQLiteDatabase db = this.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(NOTIFICATIONS_OBJECT, orderID);
        cv.put(NOTIFICATIONS_TIME, time);
        cv.put(NOTIFICATIONS_TYPE, type);       
        db.insert(NOTIFICATIONS_TABLE, null, cv);
    }
    
    /**
     * Removes every row that matches both the order and the type. The type is bound as text, and
     * SQLite converts it through the INTEGER column's affinity before comparing.
     */
    public void deleteOrderNotifications(final String orderID, final int type){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(NOTIFICATIONS_TABLE, 
                NOTIFICATIONS_OBJECT + " = ? and " + NOTIFICATIONS_TYPE + " = ?", 
                new String[]{orderID, String.valueOf(type)});
    }
    
    /**
     * Removes the photo's row, then queues the same order and path in the delete table.
     * getPhotosToDelete() reads that queue, and deletePhotoFromQueue removes an entry by its queue
     * _ID.
     */
    public void deleteOrderPhoto(final String orderID, final String path) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ORDER_PHOTOS_TABLE, 
                ORDER_PHOTOS_ORDER + " = ? and " + ORDER_PHOTOS_PATH + " = ?", 
                new String[]{orderID, path});
        ContentValues cv = new ContentValues();
        cv.put(ORDER_PHOTOS_DELETE_ORDER, orderID);
        cv.put(ORDER_PHOTOS_DELETE_PATH, path);
        // Replace on the unique (OrderID, Path) pair keeps a single queue entry even when the same
        // photo is deleted twice.
        db.replace(ORDER_PHOTOS_DELETE_TABLE, null, cv);
    }

    /**
     * Replace on the unique (OrderID, Path) pair overwrites an existing photo's flags, including
     * Uploaded, and gives the row a new _ID.
     */
    private void writeOrderPhoto(final SQLiteDatabase db, final String orderID, final String path,
            final int uploaded, final int isDoc, final int isAfter ) {
        ContentValues cv = new ContentValues();
        cv.put(ORDER_PHOTOS_ORDER, orderID);
        cv.put(ORDER_PHOTOS_PATH, path);
        cv.put(ORDER_PHOTOS_DOC, isDoc);
        cv.put(ORDER_PHOTOS_AFTER, isAfter);
        cv.put(ORDER_PHOTOS_UPLOADED, uploaded);       
        db.replace(ORDER_PHOTOS_TABLE, null, cv);
    }
    
    /**
     * Always passes uploaded as 0. A new photo, or one written again at the same path, becomes
     * pending in getPhotosToUpload and makes allPhotoUploaded return false for its order.
     */
    public void writeOrderPhoto(final String orderID, final String path, final int isDoc, final int isAfter){
        SQLiteDatabase db = this.getWritableDatabase();
        writeOrderPhoto(db, orderID, path, 0, isDoc, isAfter);
    }
    
    /**
     * Записывает сообщение в базу SQLite
     * @param message - текст сообщения
     * @param date - дата сообщения в long формате
     */
    public void writeMessage(final String message, final String theme, final String date){
        // The date argument must hold decimal digits, because the private overload parses it as a
        // long.
        SQLiteDatabase db = this.getReadableDatabase();
        writeMessage(db, message, theme, date);
    }
    
    /**
     * Записывает сообщение в базу SQLite
     * @param message - текст сообщения
     * @param date - дата сообщения в long формате
     */
    private void writeMessage(final SQLiteDatabase db, final String message, final String theme, final String date){
        ContentValues cv = new ContentValues();
        // Long.parseLong throws NumberFormatException for null or non-numeric text, and the
        // message is then not stored; "42" is stored as 42.
        cv.put(MESSAGE_DATE, Long.parseLong(date));
        cv.put(MESSAGE_TEXT, message);
        cv.put(MESSAGE_THEME, theme);
        db.insert(MESSAGE_TABLE, null, cv);
    }

    /**
     * Adds one log row stamped with the current time. Rows are never trimmed here; only clearLog
     * empties the table.
     */
    public void writeSoapLog(final String command, final String request, final String result){
        SQLiteDatabase db = this.getReadableDatabase();
        writeSoapLog(db, command, request, result);
    }
    
    private void writeSoapLog(final SQLiteDatabase db, final String command, final String request, final String result){
        ContentValues cv = new ContentValues();
        cv.put(SOAP_LOG_DATE, Calendar.getInstance().getTimeInMillis());
        cv.put(SOAP_LOG_COMMAND, command);
        cv.put(SOAP_LOG_REQUEST, request);
        cv.put(SOAP_LOG_RESULT, result);
        db.insert(SOAP_LOG_TABLE, null, cv);
     }
    
    
    /**
     * Returns every message, newest first by MessageDate; the caller closes the cursor.
     */
    public Cursor getMessages(){
        SQLiteDatabase db = this.getReadableDatabase();
        return getMessages(db);
    }
    
    private Cursor getMessages(final SQLiteDatabase db){
        String columns [] = { 
            MESSAGE_ID, 
            MESSAGE_DATE, 
            MESSAGE_THEME,
            MESSAGE_TEXT            
        };
        String orderBy = MESSAGE_DATE + " DESC";
        return db.query(MESSAGE_TABLE, columns, null, null, null, null, orderBy);
    }
    
    /**
     * Identifer is unique, so the cursor holds at most one row and is empty for an unknown
     * identifier; the ORDER BY changes nothing. The caller closes the cursor.
     */
    public Cursor getOrder(final String orderID){
        SQLiteDatabase db = this.getReadableDatabase();
        String columns [] = {           
            ORDER_DATE             , 
            ORDER_NUMBER           , 
            ORDER_NUMBER_WEB       , 
            ORDER_CLIENT           , 
            ORDER_TIME_TO_FINISH   , 
            ORDER_SUMM             , 
            ORDER_COMISSION        , 
            ORDER_ADRESS           , 
            ORDER_PHONE            , 
            ORDER_PHONE_COMMENT    , 
            ORDER_TODO             , 
            ORDER_GROUP            , 
            ORDER_COMMENT          , 
            ORDER_LATITUDE         , 
            ORDER_LONGITUDE        , 
            ORDER_STATUS           , 
            ORDER_CALLED           ,
            ORDER_AFTER_PHOTO      ,
            ORDER_BSO_PHOTO        ,   
            ORDER_START_DATE       ,
            ORDER_FINISH_DATE      ,
            ORDER_IDENTIFER        
        };
        String orderBy = ORDER_DATE + " ASC";
        return db.query(ORDER_TABLE, columns, ORDER_IDENTIFER + " = ?", new String[]{ String.valueOf(orderID) }, null, null, orderBy);
    }

    /**
     * Selects every column of the matching rows with no ORDER BY, so the row order is whatever
     * SQLite produces.
     */
    private Cursor getOrderRows(final SQLiteDatabase db, final String orderID) {
        String query = "SELECT " +
                
                "* from " + 
                ORDER_ROWS_TABLE + " where " + 
                ORDER_ROWS_ORDER + " = ?";
        return db.rawQuery(query, new String[]{ String.valueOf(orderID) });
    }
    
    public Cursor getOrderRows(final String orderID) {
        SQLiteDatabase db = this.getReadableDatabase();
        return getOrderRows(db, orderID);
    }

    /**
     * Sorted by _ID. Replace gives a rewritten row a new _ID, so an extra row whose count was
     * overwritten moves to the end of the list.
     */
    private Cursor getOrderAdds(final SQLiteDatabase db, final String orderID) {
        String columns [] = {           
            ORDER_ADD_DESCRIPTION, 
            ORDER_ADD_COUNT
        };
        String orderBy = ORDER_ADD_ID + " ASC";
        return db.query(ORDER_ADD_TABLE, columns, ORDER_ADD_ORDER + " = ?", new String[]{ String.valueOf(orderID) }, null, null, orderBy);
    }

    /**
     * Returns null instead of throwing when the database cannot be opened, which is why havePhoto
     * checks for null. Otherwise it returns the order's photos in _ID order; a rewritten photo
     * moves last because replace gives it a new _ID.
     */
    public Cursor getOrderImages(final String orderID) {
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String columns [] = {           
            ORDER_PHOTOS_ID, 
            ORDER_PHOTOS_PATH
        };
        String orderBy = ORDER_PHOTOS_ID + " ASC";
        cursor = db.query(ORDER_PHOTOS_TABLE, columns, ORDER_PHOTOS_ORDER + " = ?", new String[]{ String.valueOf(orderID) }, null, null, orderBy);
        return cursor;
    }

    /**
     * Returns the order's web photo links in _ID order; the caller closes the cursor.
     */
    private Cursor getOrderWebImages(final SQLiteDatabase db, final String orderID) {
        String columns [] = {           
            ORDER_WEB_PHOTOS_ID, 
            ORDER_WEB_PHOTOS_LINK
        };
        String orderBy = ORDER_WEB_PHOTOS_ID + " ASC";
        return db.query(ORDER_WEB_PHOTOS_TABLE, columns, ORDER_WEB_PHOTOS_ORDER + " = ?", new String[]{ String.valueOf(orderID) }, null, null, orderBy);
    }
    
    public Cursor getOrderWebImages(final String orderID) {
        SQLiteDatabase db = this.getReadableDatabase();
        return getOrderWebImages(db, orderID);
    }

    /**
     * Same shape as the web image query, for the audio link table.
     */
    private Cursor getOrderWebAudio(final SQLiteDatabase db, final String orderID) {
        String columns [] = {           
            ORDER_WEB_AUDIO_ID, 
            ORDER_WEB_AUDIO_LINK
        };
        String orderBy = ORDER_WEB_AUDIO_ID + " ASC";
        return db.query(ORDER_WEB_AUDIO_TABLE, columns, ORDER_WEB_AUDIO_ORDER + " = ?", new String[]{ String.valueOf(orderID) }, null, null, orderBy);
    }
    
    /**
     * Returns null instead of throwing when the database cannot be opened.
     */
    public Cursor getOrders(){
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        return getOrders(db);
    }

    /**
     * Active orders are those whose status is not refused, client refused, closed or reclamation,
     * sorted by dateToDo. A NULL status fails every "<>" test, so such a row appears neither here
     * nor in getOrdersComplited; writeOrder always stores 0, so orders it writes never have a NULL
     * status.
     */
    private Cursor getOrders(final SQLiteDatabase db){
        String columns [] = {
            ORDER_IDENTIFER       ,
            ORDER_DESCRIPTION     ,
            ORDER_NUMBER          ,
            ORDER_NUMBER_WEB      ,
            ORDER_STATUS          ,
            ORDER_ADRESS          ,
            ORDER_PHONE           ,
            ORDER_PHONE_COMMENT   ,
            ORDER_DATE            ,
            ORDER_TODO            ,
            ORDER_SUMM            ,
            ORDER_COMISSION       ,
            ORDER_GROUP           ,
            ORDER_STATUS_UPLOADED ,
            ORDER_IMAGE           ,
            ORDER_CALLED          ,
            ORDER_TIME_TO_FINISH  ,
            ORDER_COMMENT         ,
            ORDER_LATITUDE        ,
            ORDER_LONGITUDE       ,
            ORDER_AFTER_PHOTO     ,
            ORDER_BSO_PHOTO       ,
            ORDER_STATUS_MESSAGE  ,
            ORDER_CLIENT
        };
        String orderBy = ORDER_TODO + " ASC";
        return db.query(ORDER_TABLE, 
                columns, 
                ORDER_STATUS +  " <> ? and " + 
                ORDER_STATUS +  " <> ? and " + 
                ORDER_STATUS +  " <> ? and " + 
                ORDER_STATUS +  " <> ?", 
                new String[]{
                    String.valueOf(OrderHelper.STATUS_REFUSED), 
                    String.valueOf(OrderHelper.STATUS_CLIENT_REFUSED),
                    String.valueOf(OrderHelper.STATUS_CLOSED),
                    String.valueOf(OrderHelper.STATUS_RECLAMATION)
                }, null, null, orderBy);
    }    
    
    /**
     * Returns orders whose Uploaded flag is 0, oldest order date first, with the status, dates and
     * message needed to report them. It uses a writable handle and returns null when the database
     * cannot be opened.
     */
    public Cursor getOrdersToUpdate(){
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String columns [] = {
            ORDER_IDENTIFER       ,
            ORDER_DESCRIPTION     ,
            ORDER_STATUS          ,
            ORDER_START_DATE      ,
            ORDER_FINISH_DATE     ,
            ORDER_STATUS_MESSAGE
        };
        String orderBy = ORDER_DATE + " ASC";
        cursor = db.query(ORDER_TABLE, columns, ORDER_STATUS_UPLOADED +  " = 0", null, null, null, orderBy);
        return cursor;
    }    

    /**
     * Returns photos still at Uploaded 0, in _ID order, with the order and the doc and after flags
     * of each. updatePhotoStatus is the method that changes the flag.
     */
    public Cursor getPhotosToUpload(){
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String columns [] = {
            ORDER_PHOTOS_ID     ,
            ORDER_PHOTOS_ORDER  ,
            ORDER_PHOTOS_DOC    ,     
            ORDER_PHOTOS_AFTER  ,     
            ORDER_PHOTOS_PATH                 
        };
        String orderBy = ORDER_PHOTOS_ID + " ASC";
        cursor = db.query(ORDER_PHOTOS_TABLE, columns, ORDER_PHOTOS_UPLOADED +  " = 0", null, null, null, orderBy);
        return cursor;
    }    

    /**
     * Lists the delete queue, each entry joined to the photo row with the same order and path. The
     * photo pair is unique, so each entry appears once, with NULL photo columns when no photo row
     * matches. deleteOrderPhoto removes the photo row before queuing it, so PhotoAfter and
     * PhotoDoc are NULL unless the same photo was written again afterwards.
     */
    public Cursor getPhotosToDelete() {
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String table = ORDER_PHOTOS_DELETE_TABLE + " as ODT " + 
                "left join " + 
                ORDER_PHOTOS_TABLE + " as OPT on ODT." + ORDER_PHOTOS_DELETE_ORDER + " = " + "OPT." + ORDER_PHOTOS_ORDER + 
                " AND ODT." + ORDER_PHOTOS_DELETE_PATH + " = " + "OPT." + ORDER_PHOTOS_PATH;
        String columns [] = {
            "ODT." + ORDER_PHOTOS_DELETE_ORDER + " as " + ORDER_PHOTOS_DELETE_ORDER,
            "ODT." + ORDER_PHOTOS_DELETE_PATH + " as " + ORDER_PHOTOS_DELETE_PATH,
            "OPT." + ORDER_PHOTOS_AFTER + " as " + ORDER_PHOTOS_AFTER,
            "OPT." + ORDER_PHOTOS_DOC + " as " + ORDER_PHOTOS_DOC,
            "ODT." + ORDER_PHOTOS_DELETE_ID + " as " + ORDER_PHOTOS_DELETE_ID
        };
        cursor = db.query(table, columns, null, null, null, null, null);
        return cursor;
    }

    /**
     * Returns one row per notification of the given type whose time lies between timeStart and
     * timeEnd, both ends included, with the order's group, client and number. For a window of 1000
     * to 2000, a notification at 2000 is included and one at 2001 is not. The join starts from
     * orders, but the WHERE conditions on NT columns fail for NULL, so orders without a matching
     * notification do not appear.
     */
    public Cursor getNotifications(final int type, final long timeStart, final long timeEnd){
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String table = ORDER_TABLE + " as OT " + 
                "left join " + 
                NOTIFICATIONS_TABLE + " as NT on OT." + ORDER_IDENTIFER + " = " + "NT." + NOTIFICATIONS_OBJECT;
        String columns [] = {
            "NT." + NOTIFICATIONS_OBJECT + " as " + NOTIFICATIONS_OBJECT,
            "OT." + ORDER_GROUP + " as " + ORDER_GROUP,
            "OT." + ORDER_CLIENT + " as " + ORDER_CLIENT,
            "OT." + ORDER_NUMBER + " as " + ORDER_NUMBER
        };
        String value = 
                "NT." + NOTIFICATIONS_TYPE +        " = ? and " + 
                "NT." + NOTIFICATIONS_TIME +        " >= ? and " + 
                "NT." + NOTIFICATIONS_TIME +        " <= ?";
        String[] paramss = new String[]{
            String.valueOf(type), 
            String.valueOf(timeStart), 
            String.valueOf(timeEnd)
         };
        cursor = db.query(table, columns, value, paramss, null, null, null);
        return cursor;
    }

    
    /**
     * Counts the order's photos still at Uploaded 0 and returns true when there are none, which
     * includes an order with no photos at all. The cursor is closed before returning.
     */
    public boolean allPhotoUploaded(final String orderID){
        SQLiteDatabase db = this.getReadableDatabase();
        String columns [] = {           ORDER_PHOTOS_ID, 
        ORDER_PHOTOS_ORDER,
            ORDER_PHOTOS_PATH
        };
        String orderBy = ORDER_PHOTOS_ID + " ASC";
        Cursor cursor = db.query(ORDER_PHOTOS_TABLE, columns, ORDER_PHOTOS_UPLOADED + " = ? and " + ORDER_PHOTOS_ORDER + " = ?", 
                new String[]{"0", orderID}, 
                null, null, orderBy);
        boolean allUploaded = (cursor.getCount() == 0);
        cursor.close();
        return allUploaded;
    }

    /**
     * Returns latitude at index 0 and longitude at index 1. When the identifier is not found, the
     * array stays at 0.0 and 0.0.
     */
    public double[] getOrderCoords(final String orderId){
        SQLiteDatabase db = this.getReadableDatabase();
        String columns [] = { 
            ORDER_LATITUDE, 
            ORDER_LONGITUDE
        };
        String orderBy = ORDER_ID + " ASC";
        Cursor cursor = db.query(ORDER_TABLE, columns, ORDER_IDENTIFER + " = ?", 
                new String[]{ String.valueOf(orderId) }, null, null, orderBy);
        double[] coords = new double[2];
        if(cursor.moveToFirst())
        {
            coords[0] = cursor.getDouble(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_LATITUDE));
            coords[1] = cursor.getDouble(cursor.getColumnIndexOrThrow(SqlDataManager.ORDER_LONGITUDE));
        }
        cursor.close();
        return coords;
    }
    
    /**
     * Sets Uploaded for one photo, found by its _ID. Any status other than 0 removes the photo
     * from getPhotosToUpload and from the pending count in allPhotoUploaded.
     */
    public void updatePhotoStatus(final int ID, final int status){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getReadableDatabase();
        cv.put(ORDER_PHOTOS_UPLOADED, status); 
        db.update(ORDER_PHOTOS_TABLE, cv, ORDER_PHOTOS_ID + " = " + ID, null);
    }
    
    /**
     * Используя параметры записывает доп строку заказа
     * @param rowCount - количество строки заказа
     * @param rowDescription - наименование строки заказа
     * @param orderID - идентификатор заказа
     */
    private void writeOrderAddRow(final SQLiteDatabase db, final String rowCount,
            final String rowDescription, final String orderID){
        // Replace on the unique (OrderID, Description) pair. Writing count "2" and then "3" for
        // the same description leaves one row with "3" and a new _ID.
        ContentValues cv = new ContentValues();
        cv.put(ORDER_ADD_COUNT, rowCount);
        cv.put(ORDER_ADD_DESCRIPTION, rowDescription);
        cv.put(ORDER_ADD_ORDER, orderID);
        db.replace(ORDER_ADD_TABLE, null, cv);
    }
    
    /**
     * Passes the handle and arguments to the private overload unchanged.
     */
    public void writeOrderAddRow(final String rowCount,
            final String rowDescription, final String orderID){
        SQLiteDatabase db = this.getReadableDatabase();
        writeOrderAddRow(db, rowCount, rowDescription, orderID);
    }
    
    /**
     * Replace on the unique (WebPhotoLink, OrderID) pair stores a repeated link once and moves it
     * to a new _ID.
     */
    private void writeWebImageToOrder(final SQLiteDatabase db, final String imageLink, final String orderID){
        ContentValues cv = new ContentValues();
        cv.put(ORDER_WEB_PHOTOS_ORDER, orderID);
        cv.put(ORDER_WEB_PHOTOS_LINK, imageLink);
        db.replace(ORDER_WEB_PHOTOS_TABLE, null, cv);
    }
    
    public void writeWebImageToOrder(final String imageLink, final String orderID){
        SQLiteDatabase db = this.getReadableDatabase();
        writeWebImageToOrder(db, imageLink, orderID);
    }
    
    /**
     * UNIQUE (WebAudioLink, OrderID) dedups the pair.
     */
    private void writeWebAudioToOrder(final SQLiteDatabase db, final String audioLink, final String orderID){
        ContentValues cv = new ContentValues();
        cv.put(ORDER_WEB_AUDIO_ORDER, orderID);
        cv.put(ORDER_WEB_AUDIO_LINK, audioLink);
        db.replace(ORDER_WEB_AUDIO_TABLE, null, cv);
    }
    
    public void writeWebAudioToOrder(final String audioLink, final String orderID){
        SQLiteDatabase db = this.getReadableDatabase();
        writeWebAudioToOrder(db, audioLink, orderID);
    }

    /**
     * Gets a cursor from getOrderImages and closes it. It returns false both for an order without
     * photos and when the database cannot be opened, because getOrderImages then returns null.
     */
    public boolean havePhoto(final String orderID) {
        boolean hasPhoto = false;
        Cursor photo = getOrderImages(orderID);
        if (photo != null){
            if ( photo.getCount() != 0) {
                hasPhoto = true;
            }
            photo.close();
        }
        return hasPhoto;
    }
      
    
    /**
     * For an order with three photos, one of them still at Uploaded 0, havePhoto is true and
     * allPhotoUploaded is false, so the result is 1.
     */
    public int photoStatus(final String orderID){
        return  
            !havePhoto(orderID) ? 0 : //нет фото
            !allPhotoUploaded(orderID) ? 1 : //не все загружены
                2; //все загружены
    }
    
 
    /**
     * Sets Uploaded to 1 for the order. markOrderToSent sets it back to 0, which makes
     * getOrdersToUpdate return the order again.
     */
    public void markOrderAsSent(final String id){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ORDER_STATUS_UPLOADED, 1); 
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ id });
    }
    
    /**
     * columnName is used directly as the column key, so it must name a column of the order table,
     * such as Called or AfterPhoto. An unknown name makes the update fail with an SQLite error.
     */
    public void updateOrderIntValue(final String orderID, final String columnName, final int value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnName, value); 
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ orderID });
    }

    /**
     * Works like updateOrderIntValue for long values, such as the StartDate and FinishDate
     * columns.
     */
    public void updateOrderLongValue(final String orderID, final String columnName, final long value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(columnName, value); 
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ orderID });
    }
    
    /**
     * Sets Called to 1. In this class only updateOrderIntValue or a replace by writeOrder changes
     * it afterwards, and that replace leaves NULL.
     */
    public void markOrderAsCalled(final String id){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ORDER_CALLED, 1); 
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ id });
    }    
    
    /**
     * Sets Uploaded back to 0, so getOrdersToUpdate and getOrderUploaded treat the order as
     * pending.
     */
    public void markOrderToSent(final String id){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ORDER_STATUS_UPLOADED, 0); 
        db.update(ORDER_TABLE, cv, ORDER_IDENTIFER + " = ?", new String[]{ id });
    }

    /**
     * Returns true when no row of this order has Uploaded 0, which is also the case for an order
     * that does not exist. It returns false when the flag is 0 or when the database cannot be
     * opened.
     */
    public boolean getOrderUploaded(final String orderID){
        boolean uploaded = false;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return uploaded;
        }
        String columns [] = {
            ORDER_IDENTIFER       ,
            ORDER_DESCRIPTION     ,
            ORDER_STATUS          
        };
        String orderBy = ORDER_DATE + " ASC";
        Cursor cursor = db.query(
                ORDER_TABLE, 
                columns, 
                ORDER_STATUS_UPLOADED +  " = ? and " + ORDER_IDENTIFER +  " = ?", 
                new String[]{"0", orderID}, 
                null, null, orderBy);
        uploaded = cursor.getCount() == 0;
        cursor.close();
        return uploaded;
    }    
    
    
    
    /**
     * Returns the orders whose status is exactly one of the four statuses that getOrders leaves
     * out, sorted by dateToDo.
     */
    public Cursor getOrdersComplited() {
        SQLiteDatabase db = this.getReadableDatabase();
        return getOrdersComplited(db);
    }

    private Cursor getOrdersComplited(final SQLiteDatabase db){
        String columns [] = {
            ORDER_IDENTIFER       ,
            ORDER_DESCRIPTION     ,
            ORDER_NUMBER          ,
            ORDER_NUMBER_WEB      ,
            ORDER_STATUS          ,
            ORDER_ADRESS          ,
            ORDER_PHONE           ,
            ORDER_TODO            ,
            ORDER_SUMM            ,
            ORDER_COMISSION       ,
            ORDER_GROUP           ,
            ORDER_STATUS_UPLOADED ,
            ORDER_IMAGE           ,
            ORDER_CALLED          ,
            ORDER_CLIENT
        };
        String orderBy = ORDER_TODO + " ASC";
        return db.query(ORDER_TABLE, columns, 
                ORDER_STATUS + " = ? or " + 
                ORDER_STATUS + " = ? or " +
                ORDER_STATUS + " = ?" + " or " +
                ORDER_STATUS + " = ?", 
                new String[]{
                    String.valueOf(OrderHelper.STATUS_REFUSED), 
                    String.valueOf(OrderHelper.STATUS_CLIENT_REFUSED), 
                    String.valueOf(OrderHelper.STATUS_CLOSED),
                    String.valueOf(OrderHelper.STATUS_RECLAMATION)
                }, 
                null, null, orderBy);
    }
    
    /**
     * Removes one queue entry by its queue _ID, the value getPhotosToDelete() returns under "_ID";
     * an unknown id deletes nothing.
     */
    public void deletePhotoFromQueue(final int photoId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ORDER_PHOTOS_DELETE_TABLE, 
                ORDER_PHOTOS_DELETE_ID + " = ?", 
                new String[]{String.valueOf(photoId)});
    }

    /**
     * Returns log entries newest first. A null command returns entries for all commands; otherwise
     * only rows with that command are returned.
     */
    public Cursor getSoapLog(final String command) {
        SQLiteDatabase db = this.getReadableDatabase();
        String columns [] = {
            SOAP_LOG_DATE             ,
            SOAP_LOG_REQUEST          ,
            SOAP_LOG_COMMAND             ,
            SOAP_LOG_RESULT
        };
        // The LIMIT is appended to the ORDER BY text, so SQLite receives "ORDER BY SoapDate DESC
        // LIMIT 100" and returns at most the 100 newest rows.
        String orderBy = SOAP_LOG_DATE + " DESC LIMIT 100";
        String value = null;
        String[] paramss = null;
        if (command != null) {
            value = 
                    SOAP_LOG_COMMAND +        " = ?"; 
            paramss = new String[]{
                command
             };
        }
        return db.query(SOAP_LOG_TABLE, columns, value, paramss, null, null, orderBy);
    }

    /**
     * Deletes every log row. AUTOINCREMENT keeps its counter, so later _IDs continue past the
     * deleted ones.
     */
    public void clearLog() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(SOAP_LOG_TABLE, null, null);
    }

    /**
     * Returns paths of photos whose order is closed and has dateToDo at or before the given time,
     * in the stored milliseconds; with date 5000, dateToDo 5000 is included and 5001 is not.
     * Photos without a matching order are left out, because their NULL order columns fail the
     * WHERE despite the left join. Unlike the overload without arguments, this reads the photos
     * table, not the delete queue, and changes nothing.
     */
    public Cursor getPhotosToDelete(final long date) {
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
        } catch (Exception ex) {
            return cursor;
        }
        String table = ORDER_PHOTOS_TABLE + " as PT " + 
                "left join " + 
                ORDER_TABLE + " as OT on PT." + ORDER_PHOTOS_ORDER + " = " + "OT." + ORDER_IDENTIFER; 
        String columns [] = {
            "PT." + ORDER_PHOTOS_PATH + " as " + ORDER_PHOTOS_PATH
        };
        String value = 
                "OT." + ORDER_TODO +        " <= ? and " + 
                "OT." + ORDER_STATUS +        " = ?"; 
        String[] paramss = new String[]{
            String.valueOf(date), 
            String.valueOf(OrderHelper.STATUS_CLOSED)
         };
        cursor = db.query(table, columns, value, paramss, null, null, null);
        return cursor;
    }
    
}
