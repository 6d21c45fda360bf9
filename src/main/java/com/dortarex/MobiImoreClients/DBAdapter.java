/*
 * Wraps one SQLite database and gives callers insert, query, update and delete methods for it. The
 * inner SQLiteOpenHelper subclass creates ten tables the first time the file is opened; the
 * methods here cover nine of them, and AppNetTraffic is only created. Callers construct a
 * DBAdapter with a Context, call OpenDB to put the writable database into db, use the table
 * methods, then call CloseDB. Read methods either map cursor rows into the SQLItem classes through
 * the get...Bycursor mappers or return raw cursors that the caller must close. The monthly traffic
 * totals also read a settlement-day preference to choose the date range they sum.
 */
package com.dortarex.MobiImoreClients;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortarex.MobiImoreClients.AntiVirus.CloudScanDataItem;
import com.dortarex.MobiImoreClients.NetTraffic.DayNetTrafficItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DBAdapter 
{
	/**
	 * Name of the database file given to SQLiteOpenHelper, so every DBAdapter built with the same
	 * context's app opens the same file and sees the same rows.
	 */
	public static final String DB_NAME="MobiImoreClients";
	
	/**
	 * Column names are public so callers can read cursor columns with the same strings onCreate
	 * uses to build the tables; a renamed constant changes the schema only on a fresh database,
	 * because onUpgrade does nothing.
	 */
	public static final String DAYEXPENSESITEM_TABLE= "DayExpensesItemTable";
	/**
	 * Each _id is declared integer primary key, so SQLite assigns it when an insert omits it, as
	 * every Add and insert method in this class does.
	 */
	public static final String DAYEXPENSESITEM_ID=		"_id";
	public static final String DAYEXPENSESITEM_ITEMID=	"DayExpensesItem_ItemId";
	public static final String DAYEXPENSESITEM_DATAID=	"DayExpensesItem_DataId";
	public static final String DAYEXPENSESITEM_DATATITLE=	"DayExpensesItem_DataTitle";
	public static final String DAYEXPENSESITEM_COUNT=	"DayExpensesItem_Count";
	public static final String DAYEXPENSESITEM_RESERVEDINT=		"DayExpensesItem_Reservedint";
	public static final String DAYEXPENSESITEM_RESERVEDSTR=		"DayExpensesItem_ReservedStr";

	/**
	 * DAYEXPENSES_REALNUMBER is an integer column and is written and read as int, while the count
	 * columns of the other tables are doubles.
	 */
	public static final String DAYEXPENSES_TABLE= "DayExpensesTable";
	public static final String DAYEXPENSES_ID=		"_id";
	public static final String DAYEXPENSES_DATE=	"DayExpenses_Date";
	public static final String DAYEXPENSES_REALNUMBER=	"DayExpenses_Realnumber";
	public static final String DAYEXPENSES_REPORTPERSON=	"DayExpenses_Reportperson";
	public static final String DAYEXPENSES_MENU=	"DayExpenses_Menu";
	public static final String DAYEXPENSES_STATE=	"DayExpenses_State";
	public static final String DAYEXPENSES_IMAGE=	"DayExpenses_Image";
	public static final String DAYEXPENSES_RESERVEDINT=		"DayExpenses_Reservedint";
	public static final String DAYEXPENSES_RESERVEDSTR=		"DayExpenses_ReservedStr";
	
	public static final String EXPENSES_TABLE= "ExpensesTable";
	public static final String EXPENSES_ID=		"_id";
	public static final String EXPENSES_DATA_ID=	"Expenses_Data_Id";
	public static final String EXPENSES_DATE=	"Expenses_Date";
	public static final String EXPENSES_UNITPRICE=	"Expenses_Unitprice";
	public static final String EXPENSES_COUNT=	"Expenses_Count";
	public static final String EXPENSES_REMARKS=	"Expenses_Remarks";
	public static final String EXPENSES_TOTAL=	"Expenses_Total";
	public static final String EXPENSES_STATE=		"Expenses_State";
	public static final String EXPENSES_IMAGE=	"Expenses_Image";
	public static final String EXPENSES_RESERVEDINT=		"Expenses_Reservedint";
	public static final String EXPENSES_RESERVEDSTR=		"Expenses_ReservedStr";

	public static final String INCOME_TABLE= "IncomeTable";
	public static final String INCOME_ID=		"_id";
	public static final String INCOME_DATE=	"Income_Date";
	public static final String INCOME_COUNT=	"Income_Count";
	public static final String INCOME_REMARKS=	"Income_Remarks";
	public static final String INCOME_STATE=		"Income_State";
	public static final String INCOME_IMAGE=	"Income_Image";
	public static final String INCOME_RESERVEDINT=		"Income_Reservedint";
	public static final String INCOME_RESERVEDSTR=		"Income_ReservedStr";
	
	/**
	 * ITEM_DATAID rather than _id is the key that UpdateItem, UpdateItemON and GetALLItemByDataID
	 * match on.
	 */
	public static final String ITEM_TABLE= 			"ItemTable";
	public static final String ITEM_ID=				"_id";
	public static final String ITEM_DATAID=			"Item_DataID";
	public static final String ITEM_NAME=			"Item_Name";
	public static final String ITEM_UNIT=			"Item_Unit";
	public static final String ITEM_INVENTORY=		"Item_Inventory";
	public static final String ITEM_RESERVEDINT=	"Item_Reservedint";
	public static final String ITEM_RESERVEDSTR=	"Item_ReservedStr";
	
	/**
	 * Columns of the Virtusinfo table; KEY_ROWID is also the _id column used by the ScanRecord
	 * methods.
	 */
	public static final String  KEY_PATH 		= 	"filepath";
	public static final String  KEY_FILENAME 	= 	"filename";
	public static final String  KEY_FILETYPE 	= 	"filetype";
	public static final String  KEY_PKGNAME = "packgename";
	public static final String  KEY_SCANTIME 	= 	"scantime";
	public static final String  KEY_VIRUSNAME 	= 	"virusname";
	public static final String  KEY_ISDELETE = 	"isdelete";
	public static final String  KEY_ROWID = "_id";
	public static final String  KEY_RESTART = "restart";
	public static final String  KEY_STRSAVE1 = "strsave1";
	public static final String  KEY_INTSAVE1 = "intsave1";
	public static final String  KEY_STRSAVE2 = "strsave2";
	public static final String  KEY_INTSAVE2 = "intsave2";
	
	private static final String TABLE_VIRUSINFO = 	"Virtusinfo";
	
	/**
	 * The columns after virusname are spare slots; createlist stores the package name in strsave1
	 * and leaves the other three NULL.
	 */
	private static final String	CREATE_TABLE_VIRUSINFO = "CREATE TABLE IF NOT EXISTS " + TABLE_VIRUSINFO + " (_id INTEGER PRIMARY KEY,filename TEXT,filepath TEXT,scantime INTEGER,filetype TEXT,isdelete INTEGER,virusname TEXT,intsave1 INTEGER,strsave1 TEXT,intsave2 INTEGER,strsave2 TEXT);";
	
	/**
	 * ScanRecord columns: GetScanRecord matches on virusid, and viruscnt is the hit count that
	 * AddScanRecord raises by one per call.
	 */
	public static final String 	KEY_VIRUS_ID	=	"virusid";
	public static final String 	KEY_VIRUS_CNT	=	"viruscnt";
	private static final String	TABLE_SCANRECORD = "ScanRecord";
	/**
	 * Besides onCreate, CreateScanRecordTable runs this statement, and IF NOT EXISTS means a
	 * repeat run leaves an existing table as it is.
	 */
	private static final String	CREATE_TABLE_SCANRECORD = "CREATE TABLE IF NOT EXISTS "+TABLE_SCANRECORD+" (_id INTEGER PRIMARY KEY autoincrement,virusid varchar(16),viruscnt integer default 0);";

    private static final String	TABLE_CLOUDSCANRECORD = "CloudScanRecord";
	/**
	 * Column order here fixes the positions GetSoftCloudScanData reads: 0 is _id, 1 is softid, and
	 * so on through 15 for reservedstr2.
	 */
	private static final String	CREATE_TABLE_CLOUDSCANRECORD = "CREATE TABLE IF NOT EXISTS "+TABLE_CLOUDSCANRECORD+" " +
            "(_id INTEGER PRIMARY KEY autoincrement,softid nvarchar(256),softver nvarchar(64),softprocess nvarchar(256)," +
            "softname nvarchar(256),softdir nvarchar(256),softsize integer,softpermission nvarchar(512),softmd5 nvarchar(64)," +
            "scantime integer,lastscanresult nvarchar(16),lastscanvirusindex integer,reserved1 integer,reserved2 integer," +
            "reservedstr1 nvarchar(256),reservedstr2 nvarchar(256));";

    private static final String TABLE_DAY_NETTRAFFIC = "DayNetTraffic";
    /**
     * GetDayNetTraffic reads columns by position 0 to 5, so this order (_id, datetime, mobile rx,
     * mobile tx, wifi rx, wifi tx) must not change. SQLite gives the declared type long NUMERIC
     * affinity, so whole byte counts are stored as integers.
     */
    private static final String	CREATE_TABLE_DAYNETTRAFFIC = "CREATE TABLE IF NOT EXISTS " + TABLE_DAY_NETTRAFFIC + " " +
            "(_id INTEGER PRIMARY KEY autoincrement,datetime long,mobilerxbytes long default 0,mobiletxbytes long default 0,wifirxbytes long default 0,wifitxbytes long default 0);";
    /**
     * The traffic column keys are private, so only this class refers to the DayNetTraffic columns
     * by name.
     */
    private static final String KEY_DATETIME = "datetime";
    private static final String KEY_MOBILE_RXBYTES = "mobilerxbytes";
    private static final String KEY_MOBILE_TXBYTES = "mobiletxbytes";
    private static final String KEY_WIFI_RXBYTES = "wifirxbytes";
    private static final String KEY_WIFI_TXBYTES = "wifitxbytes";
    /**
     * Created in onCreate but not read or written by any method of this class.
     */
    private static final String	CREATE_TABLE_APPNETTRAFFIC = "CREATE TABLE IF NOT EXISTS AppNetTraffic (_id INTEGER PRIMARY KEY autoincrement,pkgname nvarchar(256),appuid integer,rxbytes long default 0,txbytes long default 0);";
	
	/**
	 * Passed to SQLiteOpenHelper; because onUpgrade is empty, raising this number would run no
	 * schema change on an existing database.
	 */
	private static final int DB_VERSION=1;
	
	/**
	 * Three int codes 0, 1 and 2; the isdelete column that createlist and updateisdeletebyid write
	 * is an int and takes whatever value the caller passes.
	 */
	public static final int	undeleted					= 0;
	public static final int	deleted						= 1;
	public static final int	trusted		 				= 2;
	
	/**
	 * Null until OpenDB runs; every data method dereferences it, so OpenDB must come first, and
	 * after CloseDB it refers to a closed database.
	 */
	private SQLiteDatabase db;
	private final Context context;
	
	/**
	 * Built in the constructor; no database file is opened until OpenDB calls getWritableDatabase.
	 */
	private DatabaseHelper DBHelper;
	
	/**
	 * The context is kept both for the helper and for the preference reads in
	 * GetMonthMobileTraffic and GetMonthWifiTraffic.
	 */
	public DBAdapter(Context ctx)
	{
		this.context=ctx;
		DBHelper=new DatabaseHelper(context);
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so the
	 * tables below are built once per install.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// A null factory makes SQLite use its default cursor type.
			super(context,DB_NAME,null,DB_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase _db) 
		{
			// Under SQLite's type rules nvarchar columns get TEXT affinity, double columns REAL
			// and integer columns INTEGER, which is what the mappers' getString, getDouble and
			// getInt calls expect.
			_db.execSQL("create table if not exists "+ITEM_TABLE+" ("+
			    		ITEM_ID+" integer primary key,"+
			    		ITEM_DATAID+" nvarchar,"+
			    		ITEM_NAME+" nvarchar,"+
			    	    ITEM_UNIT+" nvarchar,"+
						ITEM_INVENTORY+" double,"+
						ITEM_RESERVEDINT+ " integer,"+
						ITEM_RESERVEDSTR+ " nvarchar)");
			_db.execSQL("create table if not exists "+INCOME_TABLE+" ("+
		    		INCOME_ID+" integer primary key,"+
					INCOME_DATE+" nvarchar,"+
					INCOME_COUNT +" double,"+
					INCOME_REMARKS+ " nvarchar,"+
					INCOME_STATE+ " integer,"+
					INCOME_IMAGE+ " text,"+
					INCOME_RESERVEDINT+ " integer,"+
					INCOME_RESERVEDSTR+ " nvarchar)");
			_db.execSQL("create table if not exists "+EXPENSES_TABLE+" ("+
					EXPENSES_ID+" integer primary key,"+
					EXPENSES_DATA_ID+" nvarchar,"+
				    EXPENSES_DATE+" nvarchar,"+
				    EXPENSES_UNITPRICE+" double,"+
				    EXPENSES_COUNT+" double,"+
				    EXPENSES_REMARKS+" nvarchar,"+
				    EXPENSES_TOTAL+ " double,"+
				    EXPENSES_STATE+ " integer,"+
				    EXPENSES_IMAGE+ " text,"+
				    EXPENSES_RESERVEDINT+ " integer,"+
				    EXPENSES_RESERVEDSTR+ " nvarchar)");
			_db.execSQL("create table if not exists "+DAYEXPENSES_TABLE+" ("+
					DAYEXPENSES_ID+" integer primary key,"+
					DAYEXPENSES_DATE+" nvarchar,"+
					DAYEXPENSES_REALNUMBER +" integer,"+
					DAYEXPENSES_REPORTPERSON +" nvarchar,"+
					DAYEXPENSES_MENU+ " nvarchar,"+
					DAYEXPENSES_STATE +" integer,"+
					DAYEXPENSES_IMAGE+" text,"+
					DAYEXPENSES_RESERVEDINT+ " integer,"+
					DAYEXPENSES_RESERVEDSTR+ " nvarchar)");
			_db.execSQL("create table if not exists "+DAYEXPENSESITEM_TABLE+" ("+
					DAYEXPENSESITEM_ID+" integer primary key,"+
					DAYEXPENSESITEM_ITEMID+ " integer,"+
					DAYEXPENSESITEM_DATAID+" nvarchar,"+
					DAYEXPENSESITEM_DATATITLE+" nvarchar,"+
					DAYEXPENSESITEM_COUNT +" double,"+
					DAYEXPENSESITEM_RESERVEDINT+" integer,"+
					DAYEXPENSESITEM_RESERVEDSTR+ " nvarchar)");

			// The remaining five tables come from the shared constant strings, so their layout is
			// defined once, next to the column keys the methods use.
			_db.execSQL(CREATE_TABLE_VIRUSINFO);

			_db.execSQL(CREATE_TABLE_SCANRECORD);
            _db.execSQL(CREATE_TABLE_CLOUDSCANRECORD);

            _db.execSQL(CREATE_TABLE_DAYNETTRAFFIC);

            _db.execSQL(CREATE_TABLE_APPNETTRAFFIC);
		}

		/**
		 * With DB_VERSION at 1 this is not reached for a database created by onCreate; if the
		 * version were raised, existing tables would stay as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) 
		{
		}
	}
	
	/**
	 * Opens the database, creating it on first use, and keeps the handle in db. The method returns
	 * false whether or not the open worked; a failure shows up as an exception from
	 * getWritableDatabase.
	 */
	public boolean OpenDB()
	{
		db= DBHelper.getWritableDatabase();
		return false;
	}
	/**
	 * Closes the database the helper opened; db must not be used again until OpenDB runs. Returns
	 * false in every case.
	 */
	public boolean CloseDB()
	{
		DBHelper.close();
		return false;
	}
	
	/**
	 * Inserts the item's six value fields and lets SQLite assign _id. The result is the new row
	 * id, or -1 when SQLiteDatabase.insert reports a failure.
	 */
	public long AddItem(ItemSQLItem aItem)
	{
    	ContentValues initialValues = new ContentValues();
		initialValues.put(ITEM_DATAID, aItem.m_ItemDataID);
		initialValues.put(ITEM_NAME, aItem.m_ItemName);
		initialValues.put(ITEM_UNIT, aItem.m_ItemUnit);
		initialValues.put(ITEM_INVENTORY, aItem.m_ItemInventory);
		initialValues.put(ITEM_RESERVEDINT, aItem.m_ItemReservedint);
		initialValues.put(ITEM_RESERVEDSTR, aItem.m_ItemReservedStr);
		return db.insert(ITEM_TABLE, null, initialValues);
	}
	
	/**
	 * Loads every item row, in the order SQLite returns them, into an array as long as the row
	 * count; an empty table yields an empty array, not null.
	 */
	public ItemSQLItem[] GetALLItem()
	{
        Cursor curs=	db.query(ITEM_TABLE,
				new String[]{ITEM_ID,ITEM_DATAID,ITEM_NAME,ITEM_UNIT,ITEM_INVENTORY,
        		ITEM_RESERVEDINT,ITEM_RESERVEDSTR},
				null,null,null,null,null);
        // Sizing the array by getCount keeps index i in step with the cursor, from 0 to count
        // minus 1.
        ItemSQLItem[] items=new ItemSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        // moveToFirst fails on an empty cursor, so this check keeps the mapper from reading a row
        // that does not exist.
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getItemitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}
	
	/**
	 * Same mapping as GetALLItem, limited to rows whose inventory is above zero; items at 0 or
	 * below are left out.
	 */
	public ItemSQLItem[] GetItemStock()
	{
        Cursor curs=	db.query(ITEM_TABLE,
				new String[]{ITEM_ID,ITEM_DATAID,ITEM_NAME,ITEM_UNIT,ITEM_INVENTORY,
        		ITEM_RESERVEDINT,ITEM_RESERVEDSTR},
        		ITEM_INVENTORY+">0",null,null,null,null,null);
        ItemSQLItem[] items=new ItemSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getItemitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}

	/**
	 * Narrows GetItemStock to rows whose reserved int is also 0, the value UpdateItemON writes
	 * from m_ItemReservedint.
	 */
	public ItemSQLItem[] GetItemStockAndON()
	{
        Cursor curs=	db.query(ITEM_TABLE,
				new String[]{ITEM_ID,ITEM_DATAID,ITEM_NAME,ITEM_UNIT,ITEM_INVENTORY,
        		ITEM_RESERVEDINT,ITEM_RESERVEDSTR},
        		ITEM_INVENTORY+">0"+" and "+ITEM_RESERVEDINT+"= 0",null,null,null,null,null);
        ItemSQLItem[] items=new ItemSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getItemitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}
	
	/**
	 * Maps the first row whose data ID equals strDataID. When none matches, the cursor is empty,
	 * the mapper's reads throw and are caught, and the caller gets a default ItemSQLItem rather
	 * than null; the object built on the first line is discarded in both cases.
	 */
	public ItemSQLItem	GetALLItemByDataID(String strDataID)
	{
    	ItemSQLItem item= new ItemSQLItem();
    	Cursor curs=GetItemByDataIDInfo(strDataID);
    	item=getItemitemBycursor(curs);
    	curs.close();
    	return item;
	}
	/**
	 * Same lookup keyed on the item name; if several rows share a name, only the first one the
	 * query returns is mapped.
	 */
	public ItemSQLItem GetALLItemByName(String strName)
	{
    	ItemSQLItem item= new ItemSQLItem();
    	Cursor curs=GetItemByNameInfo(strName);
    	item=getItemitemBycursor(curs);
    	curs.close();
    	return item;
	}

	/**
	 * Writes only the inventory column, matched by data ID, so every row that shares that data ID
	 * gets the same value. Returns true when at least one row changed and false when none matched.
	 */
	public boolean UpdateItem(ItemSQLItem item)
	{
		ContentValues args=new ContentValues();
		args.put(ITEM_INVENTORY, item.m_ItemInventory);
		return db.update(ITEM_TABLE, args, ITEM_DATAID+"=?", new String[]{String.valueOf(item.m_ItemDataID)})>0;
	}

	/**
	 * Writes only the reserved int, also matched by data ID; GetItemStockAndON keeps only rows
	 * where this value is 0.
	 */
	public boolean UpdateItemON(ItemSQLItem item)
	{
		ContentValues args=new ContentValues();
		args.put(ITEM_RESERVEDINT, item.m_ItemReservedint);
		return db.update(ITEM_TABLE, args, ITEM_DATAID+"=?", new String[]{String.valueOf(item.m_ItemDataID)})>0;
	}
	/**
	 * Distinct query with the data ID bound as a parameter; String.valueOf turns a null id into
	 * the text null. The cursor comes back on its first row when there is one, and the caller owns
	 * and must close it.
	 */
	Cursor GetItemByDataIDInfo(String strDataID)throws SQLException
	{
		Cursor mCursor=db.query(true, ITEM_TABLE,
				new String[]{ITEM_ID,ITEM_DATAID,ITEM_NAME,ITEM_UNIT,ITEM_INVENTORY,
        		ITEM_RESERVEDINT,ITEM_RESERVEDSTR},
				ITEM_DATAID+ "=?", 
				new String[]{String.valueOf(strDataID)},null,null,null,null);
		if(mCursor!=null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Same query shape as GetItemByDataIDInfo, matched on the name column instead.
	 */
	Cursor GetItemByNameInfo(String strName)throws SQLException
	{
		Cursor mCursor=db.query(true, ITEM_TABLE,
				new String[]{ITEM_ID,ITEM_DATAID,ITEM_NAME,ITEM_UNIT,ITEM_INVENTORY,
        		ITEM_RESERVEDINT,ITEM_RESERVEDSTR},
				ITEM_NAME+ "=?", 
				new String[]{String.valueOf(strName)},null,null,null,null);
		if(mCursor!=null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * All seven columns are read by name before any field is assigned, so an exception, for
	 * example on a cursor that is not on a row, leaves the returned item with its default values
	 * rather than half filled.
	 */
	ItemSQLItem getItemitemBycursor(Cursor datacurs)
	{
		ItemSQLItem itemSQLItem=new ItemSQLItem();
		try
		{
			int itemid= datacurs.getInt(datacurs.getColumnIndex(ITEM_ID));	
			String itemdataid= datacurs.getString(datacurs.getColumnIndex(ITEM_DATAID));
			String itemname= datacurs.getString(datacurs.getColumnIndex(ITEM_NAME));
			String itemunit= datacurs.getString(datacurs.getColumnIndex(ITEM_UNIT));
			double iteminventory= datacurs.getDouble(datacurs.getColumnIndex(ITEM_INVENTORY));
			int itemreservedint= datacurs.getInt(datacurs.getColumnIndex(ITEM_RESERVEDINT));
			String itemreservedstr= datacurs.getString(datacurs.getColumnIndex(ITEM_RESERVEDSTR));
			itemSQLItem.m_ItemID=itemid;
			itemSQLItem.m_ItemDataID=itemdataid;
			itemSQLItem.m_ItemName=itemname;
			itemSQLItem.m_ItemUnit=itemunit;
			itemSQLItem.m_ItemInventory=iteminventory;
			itemSQLItem.m_ItemReservedint=itemreservedint;
			itemSQLItem.m_ItemReservedStr=itemreservedstr;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return itemSQLItem;
	}
	
	/**
	 * Inserts one income row; the returned _id is the value GetInComeByID, UpdateIncomeByID and
	 * DeleteInCome identify it by.
	 */
	public long AddIncome(IncomeSQLItem aincome)
	{
    	ContentValues initialValues = new ContentValues();
		initialValues.put(INCOME_DATE, aincome.m_IncomeDate);
		initialValues.put(INCOME_COUNT, aincome.m_IncomeCount);
		initialValues.put(INCOME_REMARKS, aincome.m_IncomeRemarks);
		initialValues.put(INCOME_STATE, aincome.m_IncomeState);
		initialValues.put(INCOME_IMAGE, aincome.m_IncomeImage);
		initialValues.put(INCOME_RESERVEDINT, aincome.m_IncomeReservedint);
		initialValues.put(INCOME_RESERVEDSTR, aincome.m_IncomeReservedStr);
		return db.insert(INCOME_TABLE, null, initialValues);
	}
	/**
	 * Changes only the state column of the row whose _id equals m_IncomeID; the id is concatenated
	 * into the where clause rather than bound. True when a row changed.
	 */
	public boolean UpdateIncomeByID(IncomeSQLItem aincome)
	{
		ContentValues args=new ContentValues();
		args.put(INCOME_STATE, aincome.m_IncomeState);
		return db.update(INCOME_TABLE, args, INCOME_ID+"="+aincome.m_IncomeID, null)>0;
	}
	/**
	 * Sums Income_Count over every row, whatever its state. With no rows SQLite still returns one
	 * row holding NULL, which getDouble reads as 0.0, so an empty table gives 0.0.
	 */
	public double GetIncomeCount()
	{
		double f_return=0.0;
		String[] arrColumns = new String[] {"sum("+INCOME_COUNT+")"};
		Cursor cursor = db.query(INCOME_TABLE ,arrColumns,null,null,null,null, null);
		if (cursor == null) 
		{
			f_return = 0.0;
		} 
		else
		{
			if(cursor.moveToFirst())
			{
				f_return = cursor.getDouble(0);
			}
			cursor.close();
		}
		return f_return;
	}
	/**
	 * Returns all income rows ordered by _id descending, so the highest id comes first; an empty
	 * table gives an empty array.
	 */
	public IncomeSQLItem[] GetALLIncome()
	{
        Cursor curs=	db.query(INCOME_TABLE,
				new String[]{INCOME_ID,INCOME_DATE,INCOME_COUNT,INCOME_REMARKS,INCOME_STATE,INCOME_IMAGE,
        		INCOME_RESERVEDINT,INCOME_RESERVEDSTR},
				null,null,null,null,INCOME_ID+" desc");
        IncomeSQLItem[] items=new IncomeSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getincomeitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}
	/**
	 * Deletes by _id and returns true only when a row with that id existed.
	 */
	boolean DeleteInCome(long i_id)
	{
		return db.delete(INCOME_TABLE, INCOME_ID+"="+i_id, null)>0;
	}
	/**
	 * Maps the row with _id iID, or returns a default IncomeSQLItem when none exists, through the
	 * mapper's caught exception.
	 */
	public IncomeSQLItem		GetInComeByID(int iID)
	{
		IncomeSQLItem aitem=new IncomeSQLItem();
		Cursor curs=GetInComeByIDInfo(iID);
		aitem=getincomeitemBycursor(curs);
		curs.close();
		return aitem;
	}
	Cursor GetInComeByIDInfo(int iID)throws SQLException
	{
		Cursor mCursor=db.query(true, INCOME_TABLE,
				new String[]{INCOME_ID,INCOME_DATE,INCOME_COUNT,INCOME_REMARKS,INCOME_STATE,INCOME_IMAGE,
        		INCOME_RESERVEDINT,INCOME_RESERVEDSTR},
				INCOME_ID+ "="+iID, 
				null,null,null,null,null);
		if(mCursor!=null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Same read-then-assign pattern as getItemitemBycursor, so a failed read returns an item with
	 * default fields.
	 */
	IncomeSQLItem getincomeitemBycursor(Cursor datacurs)
	{
		IncomeSQLItem dataitem=new IncomeSQLItem();
		try
		{
			int dataid= datacurs.getInt(datacurs.getColumnIndex(INCOME_ID));	
			String datadate= datacurs.getString(datacurs.getColumnIndex(INCOME_DATE));
			double datacount= datacurs.getDouble(datacurs.getColumnIndex(INCOME_COUNT));
			String datarmk= datacurs.getString(datacurs.getColumnIndex(INCOME_REMARKS));
			int datastate= datacurs.getInt(datacurs.getColumnIndex(INCOME_STATE));
			String dataimg= datacurs.getString(datacurs.getColumnIndex(INCOME_IMAGE));
			String datareservedstr= datacurs.getString(datacurs.getColumnIndex(INCOME_RESERVEDSTR));
			int datareservedint= datacurs.getInt(datacurs.getColumnIndex(INCOME_RESERVEDINT));
			dataitem.m_IncomeID=dataid;
			dataitem.m_IncomeDate=datadate;
			dataitem.m_IncomeCount=datacount;
			dataitem.m_IncomeRemarks=datarmk;
			dataitem.m_IncomeState=datastate;
			dataitem.m_IncomeImage=dataimg;
			dataitem.m_IncomeReservedStr=datareservedstr;
			dataitem.m_IncomeReservedint=datareservedint;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataitem;
	}
	
	/**
	 * Stores the expense exactly as given; the total is not computed here from unit price and
	 * count, so the caller supplies all three values.
	 */
	public long AddExpenses(ExpensesSQLItem aexpenses)
	{
    	ContentValues initialValues = new ContentValues();
		initialValues.put(EXPENSES_DATA_ID, aexpenses.m_ExpensesDataID);
  		initialValues.put(EXPENSES_DATE, aexpenses.m_ExpensesDate);
  		initialValues.put(EXPENSES_UNITPRICE, aexpenses.m_ExpensesUnitPrice);
		initialValues.put(EXPENSES_COUNT, aexpenses.m_ExpensesCount);
		initialValues.put(EXPENSES_REMARKS, aexpenses.m_ExpensesRemarks);
		initialValues.put(EXPENSES_TOTAL, aexpenses.m_ExpensesTotal);
		initialValues.put(EXPENSES_STATE, aexpenses.m_ExpensesState);
		initialValues.put(EXPENSES_IMAGE, aexpenses.m_ExpensesImage);
		initialValues.put(EXPENSES_RESERVEDINT, aexpenses.m_ExpensesReservedint);
		initialValues.put(EXPENSES_RESERVEDSTR, aexpenses.m_ExpensesReservedstr);
		return db.insert(EXPENSES_TABLE, null, initialValues);
	}
	/**
	 * Deletes by _id and returns true only when that row existed.
	 */
	boolean DeleteExpenses(long i_id)
	{
		return db.delete(EXPENSES_TABLE, EXPENSES_ID+"="+i_id, null)>0;
	}
	/**
	 * Changes only the state column of the row whose _id equals m_ExpensesID; true when a row
	 * changed.
	 */
	public boolean UpdateExpensesByID(ExpensesSQLItem aexpenses)
	{
		ContentValues args=new ContentValues();
		args.put(EXPENSES_STATE, aexpenses.m_ExpensesState);
		return db.update(EXPENSES_TABLE, args, EXPENSES_ID+"="+aexpenses.m_ExpensesID, null)>0;
	}
	/**
	 * Returns all expense rows with the highest _id first; an empty table gives an empty array.
	 */
	public ExpensesSQLItem[] GetALLExpenses()
	{
        Cursor curs=	db.query(EXPENSES_TABLE,
				new String[]{EXPENSES_ID,EXPENSES_DATA_ID,EXPENSES_DATE,EXPENSES_UNITPRICE,EXPENSES_COUNT,EXPENSES_REMARKS,
        		EXPENSES_TOTAL,EXPENSES_STATE,EXPENSES_IMAGE,EXPENSES_RESERVEDINT,EXPENSES_RESERVEDSTR},
				null,null,null,null,EXPENSES_ID+" desc");
        ExpensesSQLItem[] items=new ExpensesSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getexpensesitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}
	/**
	 * Sums Expenses_Total rather than Expenses_Count; rows with totals 12.5 and 7.5 give 20.0. An
	 * empty table gives one NULL row, read as 0.0.
	 */
	public double GetExpensesCount()
	{
		double f_return=0.0;
		String[] arrColumns = new String[] {"sum("+EXPENSES_TOTAL+")"};
		Cursor cursor = db.query(EXPENSES_TABLE ,arrColumns,null,null,null,null, null);
		if(cursor==null)
		{
			f_return=0.0;
		}
		else
		{
			if(cursor.moveToFirst())
			{
				f_return=cursor.getDouble(0);
			}
			cursor.close();
		}
		return f_return;
	}
	/**
	 * Maps the row with _id iID, or returns a default ExpensesSQLItem when that id is absent.
	 */
	public ExpensesSQLItem		GetExpensesByID(int iID)
	{
		ExpensesSQLItem aitem=new ExpensesSQLItem();
		Cursor curs=GetExpensesByIDInfo(iID);
		aitem=getexpensesitemBycursor(curs);
		curs.close();
		return aitem;
	}
	Cursor GetExpensesByIDInfo(int iID)throws SQLException
	{
		Cursor mCursor=db.query(true, EXPENSES_TABLE,
				new String[]{EXPENSES_ID,EXPENSES_DATA_ID,EXPENSES_DATE,EXPENSES_UNITPRICE,EXPENSES_COUNT,EXPENSES_REMARKS,
        		EXPENSES_TOTAL,EXPENSES_STATE,EXPENSES_IMAGE,EXPENSES_RESERVEDINT,EXPENSES_RESERVEDSTR},
				EXPENSES_ID+ "="+iID, 
				null,null,null,null,null);
		if(mCursor!=null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * Reads all eleven columns by name before assigning, so a failure leaves the returned item at
	 * its defaults.
	 */
	ExpensesSQLItem getexpensesitemBycursor(Cursor datacurs)
	{
		ExpensesSQLItem dataitem=new ExpensesSQLItem();
		try
		{
			int dataid= datacurs.getInt(datacurs.getColumnIndex(EXPENSES_ID));	
			String datadataid= datacurs.getString(datacurs.getColumnIndex(EXPENSES_DATA_ID));	
			String datadate= datacurs.getString(datacurs.getColumnIndex(EXPENSES_DATE));
			double dateunitprice= datacurs.getDouble(datacurs.getColumnIndex(EXPENSES_UNITPRICE));
			double datacount= datacurs.getDouble(datacurs.getColumnIndex(EXPENSES_COUNT));
			double datatotal= datacurs.getDouble(datacurs.getColumnIndex(EXPENSES_TOTAL));
			String dataremarks= datacurs.getString(datacurs.getColumnIndex(EXPENSES_REMARKS));
			int datastate= datacurs.getInt(datacurs.getColumnIndex(EXPENSES_STATE));
			String dataimage= datacurs.getString(datacurs.getColumnIndex(EXPENSES_IMAGE));
			String datareservedstr= datacurs.getString(datacurs.getColumnIndex(EXPENSES_RESERVEDSTR));
			int datareservedint= datacurs.getInt(datacurs.getColumnIndex(EXPENSES_RESERVEDINT));
			dataitem.m_ExpensesID=dataid;
			dataitem.m_ExpensesDataID=datadataid;
			dataitem.m_ExpensesDate=datadate;
			dataitem.m_ExpensesUnitPrice=dateunitprice;
			dataitem.m_ExpensesCount=datacount;
			dataitem.m_ExpensesTotal=datatotal;
			dataitem.m_ExpensesRemarks=dataremarks;
			dataitem.m_ExpensesState=datastate;
			dataitem.m_ExpensesImage=dataimage;
			dataitem.m_ExpensesReservedstr=datareservedstr;
			dataitem.m_ExpensesReservedint=datareservedint;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dataitem;
	}

	/**
	 * Inserts one day expense row; m_DayExpensesRealNumber goes into an integer column and comes
	 * back through getInt.
	 */
	public long AddDayExpenses(DayExpensesSQLItem adbitem)
	{
    	ContentValues initialValues = new ContentValues();
		initialValues.put(DAYEXPENSES_DATE, adbitem.m_DayExpensesDate);
		initialValues.put(DAYEXPENSES_REALNUMBER, adbitem.m_DayExpensesRealNumber);
		initialValues.put(DAYEXPENSES_REPORTPERSON, adbitem.m_DayExpensesReportPerson);
		initialValues.put(DAYEXPENSES_MENU, adbitem.m_DayExpensesMenu);
		initialValues.put(DAYEXPENSES_STATE, adbitem.m_DayExpensesState);
		initialValues.put(DAYEXPENSES_IMAGE, adbitem.m_DayExpensesImage);
		initialValues.put(DAYEXPENSES_RESERVEDINT, adbitem.m_DayExpensesReservedint);
		initialValues.put(DAYEXPENSES_RESERVEDSTR, adbitem.m_DayExpensesReservedstr);
		return db.insert(DAYEXPENSES_TABLE, null, initialValues);
	}
	/**
	 * Deletes the DayExpenses row by _id only; rows in DayExpensesItemTable are not touched here,
	 * and DeleteDayBackItem removes those separately.
	 */
	boolean DeleteDayBack(long lDayBackID)
	{
		return db.delete(DAYEXPENSES_TABLE, DAYEXPENSES_ID+"="+lDayBackID, null)>0;
	}
	/**
	 * Changes only the state column of the row whose _id equals m_DayExpensesID; true when a row
	 * changed.
	 */
	public boolean UpdateDayBackByID(DayExpensesSQLItem astate)
	{
		ContentValues args=new ContentValues();
		args.put(DAYEXPENSES_STATE, astate.m_DayExpensesState);
		return db.update(DAYEXPENSES_TABLE, args, DAYEXPENSES_ID+"="+astate.m_DayExpensesID, null)>0;
	}
	/**
	 * Returns the largest _id in DayExpensesTable; ids 3, 7 and 5 give 7. An empty table gives 0,
	 * because max over no rows is NULL and getInt reads it as 0; -1 is returned only when the
	 * query gives no cursor.
	 */
	public int GetMAXID()
	{
		int i_return=0;
		String[] arrColumns = new String[] {"max("+DAYEXPENSES_ID+")"};
		Cursor cursor = db.query(DAYEXPENSES_TABLE ,arrColumns,null,null,null,null, null);
		if(cursor==null)
		{
			i_return=-1;					
		}
		else
		{
			if(cursor.moveToFirst())
			{
				i_return=cursor.getInt(0);
			}
			cursor.close();
		}	
		return i_return;
	}
	/**
	 * The projection order differs from the table order, which does not matter because
	 * getdbitemBycursor looks each column up by name. Rows come highest _id first.
	 */
	public DayExpensesSQLItem[] GetALLDayBack()
	{
        Cursor curs=	db.query(DAYEXPENSES_TABLE,
				new String[]{DAYEXPENSES_ID,DAYEXPENSES_DATE,DAYEXPENSES_IMAGE,
        		DAYEXPENSES_MENU,DAYEXPENSES_REALNUMBER,DAYEXPENSES_REPORTPERSON,
        		DAYEXPENSES_STATE,DAYEXPENSES_RESERVEDINT,DAYEXPENSES_RESERVEDSTR},
				null,null,null,null,DAYEXPENSES_ID+" desc");
        DayExpensesSQLItem[] items=new DayExpensesSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getdbitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}
	
	/**
	 * Maps the row with _id iID, or returns a default DayExpensesSQLItem when that id is absent.
	 */
	public DayExpensesSQLItem		GetDayExpensesByID(int iID)
	{
		DayExpensesSQLItem aitem=new DayExpensesSQLItem();
		Cursor curs=GetDayExpensesByIDInfo(iID);
		aitem=getdbitemBycursor(curs);
		curs.close();
		return aitem;
	}
	Cursor GetDayExpensesByIDInfo(int iID)throws SQLException
	{
		Cursor mCursor=db.query(true, DAYEXPENSES_TABLE,
				new String[]{DAYEXPENSES_ID,DAYEXPENSES_DATE,DAYEXPENSES_IMAGE,
        		DAYEXPENSES_MENU,DAYEXPENSES_REALNUMBER,DAYEXPENSES_REPORTPERSON,
				DAYEXPENSES_STATE,DAYEXPENSES_RESERVEDINT,DAYEXPENSES_RESERVEDSTR},
				DAYEXPENSES_ID+ "="+iID, 
				null,null,null,null,null);
		if(mCursor!=null)
		{
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	/**
	 * The real number column is read with getInt to match its integer type; as in the other
	 * mappers, all reads finish before any field is set.
	 */
	DayExpensesSQLItem getdbitemBycursor(Cursor datacurs)
	{
		DayExpensesSQLItem dataitem=new DayExpensesSQLItem();
		try
		{
			int dataid= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSES_ID));	
			String datadate= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSES_DATE));
			int datacount= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSES_REALNUMBER));
			String datarp= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSES_REPORTPERSON));
			String datamenu= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSES_MENU));
			int datastate= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSES_STATE));
			String dataimg= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSES_IMAGE));
			String datareservedstr= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSES_RESERVEDSTR));
			int datareservedint= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSES_RESERVEDINT));
			dataitem.m_DayExpensesID=dataid;
			dataitem.m_DayExpensesDate=datadate;
			dataitem.m_DayExpensesRealNumber=datacount;
			dataitem.m_DayExpensesReportPerson=datarp;
			dataitem.m_DayExpensesMenu=datamenu;
			dataitem.m_DayExpensesState=datastate;
			dataitem.m_DayExpensesImage=dataimg;
			dataitem.m_DayExpensesReservedstr=datareservedstr;
			dataitem.m_DayExpensesReservedint=datareservedint;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataitem;
	}
	
	/**
	 * Inserts one line whose item-ID column holds m_DayExpensesItemItemID, the value
	 * GetDayItemByItem and DeleteDayBackItem later match on.
	 */
	public long AddDayExpensesItem(DayExpensesItemSQLItem itemSQLItem)
	{
    	ContentValues initialValues = new ContentValues();
		initialValues.put(DAYEXPENSESITEM_ITEMID, itemSQLItem.m_DayExpensesItemItemID);
		initialValues.put(DAYEXPENSESITEM_DATAID, itemSQLItem.m_DayExpensesItemDataID);
		initialValues.put(DAYEXPENSESITEM_DATATITLE, itemSQLItem.m_DayExpensesItemDataTitle);
		initialValues.put(DAYEXPENSESITEM_COUNT, itemSQLItem.m_DayExpensesItemCount);
		initialValues.put(DAYEXPENSESITEM_RESERVEDINT, itemSQLItem.m_DayExpensesItemReservedint);
		initialValues.put(DAYEXPENSESITEM_RESERVEDSTR, itemSQLItem.m_DayExpensesItemReservedstr);
		return db.insert(DAYEXPENSESITEM_TABLE, null, initialValues);
	}
	/**
	 * Returns every line whose item-ID column equals i_Item, in the order SQLite returns them; a
	 * value with no lines gives an empty array.
	 */
	public DayExpensesItemSQLItem[]		GetDayItemByItem(int i_Item)
	{
    	Cursor curs=db.query(DAYEXPENSESITEM_TABLE,
				new String[]{	DAYEXPENSESITEM_ID,
				DAYEXPENSESITEM_ITEMID,
				DAYEXPENSESITEM_DATAID,
				DAYEXPENSESITEM_DATATITLE,
				DAYEXPENSESITEM_COUNT,
				DAYEXPENSESITEM_RESERVEDINT,
				DAYEXPENSESITEM_RESERVEDSTR
				},
				DAYEXPENSESITEM_ITEMID+ "="+i_Item,
				null,null,null,null,null);
		DayExpensesItemSQLItem[] items=new DayExpensesItemSQLItem[curs.getCount()];
        int i=0;
        curs.moveToFirst();
        if(curs.getCount()>0)
        {
        	do 
        	{
        		items[i]=getDayItemitemBycursor(curs);
				i++;
			} while (curs.moveToNext());
        }
        curs.close();
        return items;
	}

	/**
	 * Deletes every line whose item-ID column equals itemid, not the line whose _id is itemid;
	 * true when at least one row was removed.
	 */
	boolean DeleteDayBackItem(int itemid)
	{
        return (db.delete(DAYEXPENSESITEM_TABLE, DAYEXPENSESITEM_ITEMID + "=" + itemid, null)) > 0;
	}
	
	/**
	 * Maps one line by column name; the count is a double while the item ID is an int.
	 */
	DayExpensesItemSQLItem getDayItemitemBycursor(Cursor datacurs)
	{
		DayExpensesItemSQLItem dataitem=new DayExpensesItemSQLItem();
		try
		{
			int dataid= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSESITEM_ID));	
			int dataitemid= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSESITEM_ITEMID));
			double datacount= datacurs.getDouble(datacurs.getColumnIndex(DAYEXPENSESITEM_COUNT));
			String datadataid= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSESITEM_DATAID));
			String datatitle= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSESITEM_DATATITLE));
			String datareservedstr= datacurs.getString(datacurs.getColumnIndex(DAYEXPENSESITEM_RESERVEDSTR));
			int datareservedint= datacurs.getInt(datacurs.getColumnIndex(DAYEXPENSESITEM_RESERVEDINT));

			dataitem.m_DayExpensesItemID=dataid;
			dataitem.m_DayExpensesItemItemID=dataitemid;
			dataitem.m_DayExpensesItemDataID=datadataid;
			dataitem.m_DayExpensesItemCount=datacount;
			dataitem.m_DayExpensesItemDataTitle=datatitle;
			dataitem.m_DayExpensesItemReservedstr=datareservedstr;
			dataitem.m_DayExpensesItemReservedint=datareservedint;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return dataitem;
	}

    /**
     * Values are keyed by column name, so putting tx before rx here does not matter. Returns the
     * new _id, or -1 on insert failure.
     */
    public long InsertDayNetTraffic(DayNetTrafficItem itemDayNetTraffic){
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_DATETIME, itemDayNetTraffic.GetDateTime());
        contentValues.put(KEY_MOBILE_TXBYTES,itemDayNetTraffic.GetMobileTxBytes());
        contentValues.put(KEY_MOBILE_RXBYTES,itemDayNetTraffic.GetMobileRxBytes());
        contentValues.put(KEY_WIFI_TXBYTES,itemDayNetTraffic.GetWifiTxBytes());
        contentValues.put(KEY_WIFI_RXBYTES,itemDayNetTraffic.GetWifiRxBytes());
        long lRet = db.insert(TABLE_DAY_NETTRAFFIC,null,contentValues);
        return lRet;
    }
    /**
     * Overwrites all five values on the row whose _id equals the item's ID, including datetime,
     * and returns the number of rows changed, 0 when that id is absent.
     */
    public int UpdateDayNetTraffic(DayNetTrafficItem itemDayNetTraffic){
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_DATETIME, itemDayNetTraffic.GetDateTime());
        contentValues.put(KEY_MOBILE_TXBYTES,itemDayNetTraffic.GetMobileTxBytes());
        contentValues.put(KEY_MOBILE_RXBYTES,itemDayNetTraffic.GetMobileRxBytes());
        contentValues.put(KEY_WIFI_TXBYTES,itemDayNetTraffic.GetWifiTxBytes());
        contentValues.put(KEY_WIFI_RXBYTES,itemDayNetTraffic.GetWifiRxBytes());
        int iRet = db.update(TABLE_DAY_NETTRAFFIC,contentValues,"_id="+itemDayNetTraffic.GetID(),null);
        return iRet;
    }
    /**
     * Finds a row whose datetime equals lDate exactly and maps it by column position; returns null
     * when nothing matches. If several rows share that value, only the first is used.
     */
    public DayNetTrafficItem GetDayNetTraffic(long lDate){
        DayNetTrafficItem itemDayNetTraffic = null;
        Cursor cursor = null;
        try {
            // A null column list selects every column in table order, which is why positions 0 to
            // 5 below match CREATE_TABLE_DAYNETTRAFFIC.
            cursor = db.query(TABLE_DAY_NETTRAFFIC,null, KEY_DATETIME +"="+ lDate,null,null,null,null,null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    itemDayNetTraffic = new DayNetTrafficItem();
                    itemDayNetTraffic.SetID(cursor.getInt(0));
                    itemDayNetTraffic.SetDateTime(cursor.getLong(1));
                    itemDayNetTraffic.SetMobileRxBytes(cursor.getLong(2));
                    itemDayNetTraffic.SetMobileTxBytes(cursor.getLong(3));
                    itemDayNetTraffic.SetWifiRxBytes(cursor.getLong(4));
                    itemDayNetTraffic.SetWifiTxBytes(cursor.getLong(5));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            cursor.close();
        }
        return itemDayNetTraffic;
    }

    /**
     * Deletes every DayNetTraffic row and returns how many were removed, or 0 if the delete threw.
     */
    public int DeleteAllTrafficData(){
        int iRet = 0;
        try {
            iRet = db.delete(TABLE_DAY_NETTRAFFIC, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }
    /**
     * Keeps only rows whose datetime equals lDate exactly; every other value, even a different
     * instant within the same day, is deleted. Returns the number removed.
     */
    public int DeleteAllTrafficDataExceptDay(long lDate){
        int iRet = 0;
        try {
            iRet = db.delete(TABLE_DAY_NETTRAFFIC, "datetime!="+lDate, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * Returns mobile received plus sent bytes summed over the current settlement period, from the
     * start day through today; 0 when nothing matches or anything throws.
     */
    public long GetMonthMobileTraffic(){
        long lRet = 0;
        Cursor cursor = null;
        try {
            // The value from CommonFunc.GetIntPreferences plus one becomes the period's start day;
            // a stored 14 makes periods start on day 15.
            int iSettlementDay = CommonFunc.GetIntPreferences(context,CommonDefine.PREF_KEY_SETTLEMENT_DAY,CommonDefine.PREF_NAME,0) + 1;
            Calendar cal = Calendar.getInstance();
            int iCurYear = cal.get(Calendar.YEAR);
            int iCurMonth = cal.get(Calendar.MONTH) + 1;
            int iCurDay = cal.get(Calendar.DAY_OF_MONTH);

            int iStartYear = iCurYear;
            int iStartMonth = iCurMonth;
            int iStartDay = iSettlementDay;

            int iEndYear = iCurYear;
            int iEndMonth = iCurMonth;
            int iEndDay = iCurDay;

            // If today's day number is below the start day, the period began in the previous
            // month: on day 10 of month 3 with start day 15 the range runs from day 15 of month 2.
            // Month 1 wraps to month 12 of the previous year.
            if(iSettlementDay > iCurDay)
            {
                iStartMonth -= 1;
                if(iStartMonth == 0)
                {
                    iStartMonth = 12;
                    iStartYear -= 1;
                }
            }
            // Month and day are not zero-padded, for example 3 rather than 03, and
            // SimpleDateFormat still parses them; being lenient by default, it rolls a day past
            // the month's end, such as day 31 of month 2, into the next month.
            String strStart = iStartYear + "-" + iStartMonth + "-" + iStartDay;
            String strEnd = iEndYear + "-" + iEndMonth + "-" + iEndDay;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Both bounds are local midnight of their day, so a row counts when its datetime lies
            // between the start day's midnight and today's midnight, both included.
            long lDateStart  = simpleDateFormat.parse(strStart).getTime();
            long lDateEnd  = simpleDateFormat.parse(strEnd).getTime();
            String[] arrColumns = new String[] {"sum("+KEY_MOBILE_RXBYTES+")",
            "sum("+KEY_MOBILE_TXBYTES+")"};
            // A sum query always returns one row; when no rows fall in the range the sums are
            // NULL, getLong reads 0, and the total stays 0.
            cursor = db.query(TABLE_DAY_NETTRAFFIC,arrColumns, KEY_DATETIME+">="+lDateStart+" and "+KEY_DATETIME+"<="+lDateEnd,null,null,null,null,null);
            if(cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    long lMonthRx = cursor.getLong(0);
                    long lMonthTx = cursor.getLong(1);
                    lRet = lMonthRx + lMonthTx;
                }
            }
        } catch (Exception e) {
            // A parse or query failure is printed and lRet is still 0, because it is set only
            // after both sums are read.
            e.printStackTrace();
        }
        // Closing after the try runs on both the normal and the exception path.
        if(cursor != null)
            cursor.close();
        return lRet;
    }

    /**
     * Same period logic as GetMonthMobileTraffic but sums the Wi-Fi columns; a change to the
     * period rules has to be made in both methods.
     */
    public long GetMonthWifiTraffic(){
        long lRet = 0;
        Cursor cursor = null;
        try {
            int iSettlementDay = CommonFunc.GetIntPreferences(context,CommonDefine.PREF_KEY_SETTLEMENT_DAY,CommonDefine.PREF_NAME,0) + 1;
            Calendar cal = Calendar.getInstance();
            int iCurYear = cal.get(Calendar.YEAR);
            int iCurMonth = cal.get(Calendar.MONTH) + 1;
            int iCurDay = cal.get(Calendar.DAY_OF_MONTH);

            int iStartYear = iCurYear;
            int iStartMonth = iCurMonth;
            int iStartDay = iSettlementDay;

            int iEndYear = iCurYear;
            int iEndMonth = iCurMonth;
            int iEndDay = iCurDay;

            if(iSettlementDay > iCurDay)
            {
                iStartMonth -= 1;
                if(iStartMonth == 0)
                {
                    iStartMonth = 12;
                    iStartYear -= 1;
                }
            }
            String strStart = iStartYear + "-" + iStartMonth + "-" + iStartDay;
            String strEnd = iEndYear + "-" + iEndMonth + "-" + iEndDay;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            long lDateStart  = simpleDateFormat.parse(strStart).getTime();
            long lDateEnd  = simpleDateFormat.parse(strEnd).getTime();
            String[] arrColumns = new String[] {"sum("+KEY_WIFI_RXBYTES+")",
                    "sum("+KEY_WIFI_TXBYTES+")"};
            cursor = db.query(TABLE_DAY_NETTRAFFIC,arrColumns, KEY_DATETIME+">="+lDateStart+" and "+KEY_DATETIME+"<="+lDateEnd,null,null,null,null,null);
            if(cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    long lMonthRx = cursor.getLong(0);
                    long lMonthTx = cursor.getLong(1);
                    lRet = lMonthRx + lMonthTx;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(cursor != null)
            cursor.close();
        return lRet;
    }

    /**
     * Inserts a cloud scan row, or updates the existing one when a row with the same softid,
     * softver and softmd5 is already present. The insert branch returns the new row id, or -1 if
     * the insert fails. The update branch returns the number of rows updated. An exception
     * returns 0.
     */
    public long AddCloudScanRecord(CloudScanDataItem scanData){
        long lRet = 0;
        try {
            // Existence is checked on the same columns the update matches.
            String strSql = "Select count(*) from CloudScanRecord where softid = ? and softver = ? and softmd5 = ?";
            int iCount = 0;
            Cursor cursor = db.rawQuery(strSql,new String[]{String.valueOf(scanData.GetSoftID()),
                    String.valueOf(scanData.GetSoftVer()), String.valueOf(scanData.GetSoftMD5())});
            if(cursor.moveToFirst())
            {
                iCount = cursor.getInt(0);
            }
            cursor.close();
            if(iCount > 0)
            {
                // The update path writes only scantime and lastscanresult; the other fields of
                // scanData are not copied to the existing row.
                lRet = UpdateCloudScanData(scanData);
            }
            else {
                ContentValues initialValues = new ContentValues();
                initialValues.put("softid", scanData.GetSoftID());
                initialValues.put("softver", scanData.GetSoftVer());
                initialValues.put("softprocess", scanData.GetSoftProcess());
                initialValues.put("softname", scanData.GetSoftName());
                initialValues.put("softdir", scanData.GetSoftDir());
                initialValues.put("softsize", scanData.GetSoftSize());
                initialValues.put("softpermission", scanData.GetSoftPermission());
                initialValues.put("softmd5", scanData.GetSoftMD5());
                initialValues.put("scantime", scanData.GetScanTime());
                initialValues.put("lastscanresult", scanData.GetLastScanResult());
                initialValues.put("lastscanvirusindex", scanData.GetLastScanVirusIndex());
                initialValues.put("reserved1", scanData.GetReserved1());
                initialValues.put("reserved2", scanData.GetReserved2());
                initialValues.put("reservedstr1", scanData.GetReservedStr1());
                initialValues.put("reservedstr2", scanData.GetReservedStr2());
                // The insert path stores all fifteen value columns and leaves _id to
                // autoincrement.
                lRet = db.insert(TABLE_CLOUDSCANRECORD, null, initialValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lRet;
    }

    /**
     * Returns the row for this app id, version and MD5 whose scantime is below the current time in
     * milliseconds plus a fixed offset, mapped by column position; null when no row matches or an
     * exception is caught.
     */
    public CloudScanDataItem GetSoftCloudScanData(String strSoftID, String strSoftVer, String strMD5){
        CloudScanDataItem scanData = null;
        long	lNow = Calendar.getInstance().getTimeInMillis();
        long lTime = lNow + 1702967296L;
        try {
            String strWhere = "softid = ? and softver = ? and softmd5 = ? and scantime < " + lTime;
            Cursor cursor = db.query(TABLE_CLOUDSCANRECORD, null, strWhere,
                    new String[]{String.valueOf(strSoftID), String.valueOf(strSoftVer), String.valueOf(strMD5)},
                    null, null, null, null);
            // Position 0 is _id and is skipped; positions 1 to 15 follow the column order of
            // CREATE_TABLE_CLOUDSCANRECORD, so a change there must be mirrored here.
            if (cursor != null && cursor.moveToFirst()) {
                scanData = new CloudScanDataItem();
                scanData.SetSoftID(cursor.getString(1));
                scanData.SetSoftVer(cursor.getString(2));
                scanData.SetSoftProcess(cursor.getString(3));
                scanData.SetSoftName(cursor.getString(4));
                scanData.SetSoftDir(cursor.getString(5));
                scanData.SetSoftSize(cursor.getInt(6));
                scanData.SetSoftPermission(cursor.getString(7));
                scanData.SetSoftMD5(cursor.getString(8));
                scanData.SetScanTime(cursor.getLong(9));
                scanData.SetLastScanResult(cursor.getString(10));
                scanData.SetLastScanVirusIndex(cursor.getInt(11));
                scanData.SetReserved1(cursor.getInt(12));
                scanData.SetReserved2(cursor.getInt(13));
                scanData.SetReservedStr1(cursor.getString(14));
                scanData.SetReservedStr2(cursor.getString(15));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scanData;
    }

    /**
     * Matches on the same three columns that AddCloudScanRecord counts on, so the update reaches
     * the row that check found. Returns rows changed, or -1 if the update throws.
     */
    public int UpdateCloudScanData(CloudScanDataItem scanData)
    {
        int iRet = -1;
        try {
            ContentValues args = new ContentValues();
            args.put("scantime", scanData.GetScanTime());
            args.put("lastscanresult", scanData.GetLastScanResult());
            String strWhere="softid = ? and softver = ? and softmd5 = ?";
            iRet=db.update(TABLE_CLOUDSCANRECORD, args, strWhere,
                    new String[]{String.valueOf(scanData.GetSoftID()), String.valueOf(scanData.GetSoftVer()),
                    String.valueOf(scanData.GetSoftMD5())});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }

	/**
	 * Inserts a scan-result row with the package name in strsave1; intsave1, intsave2 and strsave2
	 * stay NULL. Returns the new _id, -1 when the insert fails, or 0 when an exception is caught.
	 */
	public long createlist(String filename, String path, long scantime, String filetype, int isdelete, String virtusname, String pakname){
		long lRet = 0;
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_FILENAME, filename);
			initialValues.put(KEY_PATH, path);
			initialValues.put(KEY_SCANTIME, scantime);
			initialValues.put(KEY_FILETYPE, filetype);
			initialValues.put(KEY_ISDELETE, isdelete);
			initialValues.put(KEY_VIRUSNAME, virtusname);
			initialValues.put(KEY_STRSAVE1, pakname);
			lRet = db.insert(TABLE_VIRUSINFO, null, initialValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lRet;
    }

	/**
	 * Sets isdelete on the row with that _id; true only when a row changed, false when the id is
	 * absent or an exception is caught.
	 */
	public boolean updateisdeletebyid(long rowId, int isdelete){
		boolean bRet = false;
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_ISDELETE, isdelete);
			
			if(db.update(TABLE_VIRUSINFO, args, KEY_ROWID + "=" + rowId, null) > 0) {
	            bRet = true;
		    }
		    else {
		    	bRet = false;
		    }		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Returns a cursor over all rows, most recent scantime first, or null if the query throws; the
	 * caller must close it. strsave1 is included so the package name written by createlist comes
	 * back.
	 */
	public Cursor getAllVirtuslist(){
		Cursor cursor = null;
		try {
			cursor =db.query(TABLE_VIRUSINFO, new String[] {KEY_ROWID, KEY_FILENAME, KEY_PATH, KEY_SCANTIME, KEY_FILETYPE, KEY_ISDELETE, KEY_VIRUSNAME, KEY_STRSAVE1},
					null, null, null, null, KEY_SCANTIME + " DESC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	/**
	 * Returns a cursor placed on the row with that _id; an absent id gives an empty cursor and an
	 * exception gives null. The caller closes it.
	 */
	public Cursor getlistitem(long rowId)throws SQLException{
		Cursor cursor = null;
		try {
			cursor = db.query(true, TABLE_VIRUSINFO,new String[] {KEY_ROWID,
					KEY_FILENAME, KEY_PATH, KEY_SCANTIME, KEY_FILETYPE, KEY_ISDELETE, KEY_VIRUSNAME, KEY_STRSAVE1},
					KEY_ROWID + "=" + rowId, null, null, null, null, null);
			if(cursor != null){
				cursor.moveToFirst();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Deletes only the rows whose _id is below 999, and returns true when at least one row was
	 * removed.
	 */
	public boolean deleteallVirtuslist(){
		boolean bRet = false;
		try{
			if(db.delete(TABLE_VIRUSINFO, KEY_ROWID+"<999", null) > 0) {
	            bRet = true;
			}
			else {
				bRet = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return bRet;
	}
	
	/**
	 * Counts hits per virus id: the first call for an id inserts a row with count 1 and returns
	 * its new _id; each later call raises the stored count by one and returns 0. A stored count of
	 * 3 becomes 4.
	 */
	public long AddScanRecord(String strVirusID){
		try {
			// The table is created here when missing, so the lookup below does not fail for lack
			// of it.
			boolean bRet = IsTableExists(TABLE_SCANRECORD);
			if(!bRet)
				CreateScanRecordTable();
			
			Cursor curs=	GetScanRecord(strVirusID);
			// A null cursor means GetScanRecord caught an exception, and the method reports that
			// as -1.
			if(curs == null)
					return -1;
			
			if(curs.getCount() == 0){
				curs.close();
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_VIRUS_ID, strVirusID);
				initialValues.put(KEY_VIRUS_CNT, 1);
				return db.insert(TABLE_SCANRECORD, null, initialValues);
			}else{
				curs.moveToFirst();
				// Positions follow GetScanRecord's projection: 0 is _id, 1 is virusid and 2 is
				// viruscnt.
				int iRowID = curs.getInt(0);
				int iCnt = curs.getInt(2);
				curs.close();
				// The update's boolean result is not checked; control falls through to return 0.
				UpdateScanRecord(iRowID, iCnt+1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
    /**
     * Counts sqlite_master entries with this name, which covers any schema object and not only
     * tables; true when there is at least one. The name is spliced into the SQL, and in this class
     * it is only TABLE_SCANRECORD.
     */
    private boolean IsTableExists(String strTableName){
    	boolean bResult = false;
    	String strSql = "Select count(*) from sqlite_master where name='" + strTableName + "'";
        try 
        {
            Cursor cursor = db.rawQuery(strSql,null);
            cursor.moveToFirst();
            int iCount = cursor.getInt(0); 
            if(iCount > 0)
            	bResult = true;
            cursor.close();
        }                
        catch (Exception e) 
        {                
        	e.printStackTrace();
        }  
        return bResult;
    }

	/**
	 * Makes sure the table exists, then returns all rows with the highest _id first, or null when
	 * an exception is caught; the caller closes the cursor.
	 */
	public Cursor GetAllScanRecord(){
		Cursor cursor = null;
		try {
			boolean bRet = IsTableExists(TABLE_SCANRECORD);
			if(!bRet){
				CreateScanRecordTable();
			}
			cursor=	db.query(TABLE_SCANRECORD,
					new String[]{KEY_ROWID,KEY_VIRUS_ID,KEY_VIRUS_CNT},
					null,null,null,null,KEY_ROWID+" DESC");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Distinct query by virusid with a bound parameter; the cursor may be empty and is null only
	 * when the query throws.
	 */
	private Cursor GetScanRecord(String strVirusID){
		Cursor cursor = null;
		try {
			cursor = db.query(true, TABLE_SCANRECORD,new String[] {KEY_ROWID,KEY_VIRUS_ID,KEY_VIRUS_CNT},
					KEY_VIRUS_ID + "=?",
					new String[]{String.valueOf(strVirusID)},null,null,null,null); 		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * Sets viruscnt on one row chosen by _id; true when a row changed.
	 */
	private boolean UpdateScanRecord(long rowId, int iScanCnt){
		boolean bRet = false;
		try {
			ContentValues args = new ContentValues();
			args.put(KEY_VIRUS_CNT, iScanCnt);
			if(db.update(TABLE_SCANRECORD, args, KEY_ROWID + "=" + rowId, null) > 0) {
	            bRet = true;
		    }
		    else {
		    	bRet = false;
		    }		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Runs the same CREATE statement as onCreate; IF NOT EXISTS leaves an existing table
	 * unchanged.
	 */
	private void CreateScanRecordTable()
	{
		db.execSQL(CREATE_TABLE_SCANRECORD);
	}
	
	/**
	 * Removes every ScanRecord row; returns false when the table was already empty or the delete
	 * threw.
	 */
	public boolean DeleteScanRecord(){
		boolean bRet = false;
		try {
			if(db.delete(TABLE_SCANRECORD, null, null) > 0) {
	            bRet = true;
		    }
		    else {
		    	bRet = false;
		    }		
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return bRet;
	}
}
