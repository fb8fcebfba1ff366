/*
 * Maps the public fields of plain objects to and from SQLite rows by reflection, naming each
 * column after its field and defaulting the table name to the simple class name. open() deploys a
 * database file from the app assets when none can be opened, then upgradeDbVersion reads the
 * stored version from a metadata table and calls the subclass hook upgradeDbToVersion once per
 * missing version, with the packed asset attached as the schema "assets". Reads pass through
 * rowToObject and writes through objectToRow. Both pick a converter from storableTypes by the
 * field's type name. A read/write lock is offered for callers to bracket their access, but the
 * query methods never take it themselves. open() must succeed before any query, transaction or
 * settings method runs, because they all use db directly.
 */
package com.dalrator.trafikterkep.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalrator.trafikterkep.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ObjectStorage {
	
	//database handle, set by open()
	private SQLiteDatabase db = null;
	
	//database version handler
	protected abstract void upgradeDbToVersion(int version);
	/**
	 * Target schema version. upgradeDbVersion applies every version from the stored one plus one
	 * up to this value, so a return value at or below the stored version runs no upgrade step.
	 */
	protected abstract int getSupportedDbVersion();
	/**
	 * Reset to 1 at the start of each upgradeDbVersion call and raised only after a step commits,
	 * so after a failed upgrade it holds the last version that was really committed.
	 */
	private int current_db_version = 1;
	
	//must also be used for thread safety
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	/**
	 * Shared by beginReading/endReading and beginWriting/endWriting. Several readers may hold the
	 * read lock together, while the write lock excludes everyone else. Each lock must be released
	 * on the thread that took it.
	 */
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	
	/**
	 * Field initializers run before this body, so storableTypes and attributeListCache already
	 * exist when they are filled and sized here.
	 */
	protected ObjectStorage() {
		initStorableTypes();
		//cache up to 4096 characters of column names
		attributeListCache.setMaxSize(4096);
	}
	
	//always null before first call of open()
	public SQLiteDatabase getDatabase() {
		return db;
	}
	
	//private method executed on every open() call
	private void upgradeDbVersion(Context context) throws Exception {
		// A database that has no stored version is treated as version 1.
		current_db_version = 1;
		
		try {
			// Querying a missing metadata table throws, and the catch below takes that as the
			// first open of this file.
			Cursor c = db.query("metadata", new String[] {"value"}, "key=?", new String[] {"_dbVersion"}, null, null, null);
			c.moveToFirst();
			if (!c.isAfterLast()) {
				// The value column is TEXT, and getInt reads a stored "3" back as the number 3.
				current_db_version = c.getInt(0);
				c.close();
			} else {
				// The table exists but has no version row. Version 1 is recorded so that the later
				// update by key "_dbVersion" finds a row to change.
				c.close();
				ContentValues versionRecord = new ContentValues();
				versionRecord.put("key", "_dbVersion");
				versionRecord.put("value", current_db_version);
				db.insert("metadata", null, versionRecord);
			}
		} catch (Exception e) {
			//first open, create the metadata table
			getDatabase().execSQL("CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT)");
			
			//first open, add the version
			ContentValues versionRecord = new ContentValues();
			versionRecord.put("key", "_dbVersion");
			versionRecord.put("value", 1);
			getDatabase().insert("metadata", null, versionRecord);
		}
		
		//execute database metadata update 
		int supportedDbVersion = getSupportedDbVersion();
		// Example: stored 2 and supported 4 run upgradeDbToVersion(3) and then
		// upgradeDbToVersion(4). Each step commits together with its metadata update, so a failure
		// in step 4 still leaves version 3 recorded.
		if (current_db_version < supportedDbVersion) {
			InputStream is = null;
			FileOutputStream fos = null;
			
			//copy packed database asset to the cache directory
			//so it can be attached by its absolute file path
			File compressed_database = File.createTempFile("database",".db", context.getCacheDir());
			try {
				is = context.getResources().getAssets().open(context.getString(R.string.database_name));
				fos = new FileOutputStream(compressed_database);
				
				byte[] buf = new byte[2048];
				int len;
				// read returns -1 at the end of the stream, and the > 0 test stops the copy there.
				while((len = is.read(buf))>0) {
					fos.write(buf, 0, len);
				}
				// Both streams are closed before ATTACH so that the copied file is complete when
				// SQLite opens it.
				is.close();
				fos.close();
				
				// Once attached, upgradeDbToVersion can reach the packed tables under the schema
				// name assets, for example through copyDataStructure or copyTableContent with
				// sourceDbPrefix "assets".
				db.execSQL("ATTACH DATABASE '" + compressed_database.getAbsolutePath() + "' AS assets");
				int current_version = current_db_version;
				ContentValues versionRecord = new ContentValues();
				// Starts just above the stored version and ends at the supported one, inclusive.
				// The hook runs inside its own transaction, so whatever it writes is committed or
				// rolled back together with the version row.
				for(int i=current_version+1; i<=supportedDbVersion; i++) {
					beginTransaction();
					upgradeDbToVersion(i);
					// The same ContentValues is reused, and put replaces "value" on each pass. The
					// version is written as a string to match the TEXT column.
					versionRecord.put("value", Integer.toString(i));
					db.update("metadata", versionRecord, "key=?", new String[] {"_dbVersion"});
					commitTransaction();
					
					// Advanced only after commitTransaction, so it never counts a step that was
					// rolled back.
					current_db_version = i;
				}
			} catch (Exception e) {
				// Any failure stops the loop, and only the transaction of the failing step is
				// rolled back. open() still returns normally, so the database can be left below
				// the supported version until the next open.
				e.printStackTrace();
				if (db.inTransaction()) {
					rollbackTransaction();
				}
			} finally {
		    	try {
					if (is!=null) {
						is.close();
					}
					if (fos!=null) {
						fos.close();
					}
				} catch (Exception e) { /*silent*/ }
		    	
				// Runs even when a step failed, so the copied asset file is detached and deleted
				// on every path. DETACH fails when the asset was never attached.
				try {
					db.execSQL("DETACH DATABASE assets");
				} catch (Exception e) { /*silent*/ }
				// The temporary copy is removed even when an upgrade failed. The next open copies
				// the asset again if an upgrade is still due.
				compressed_database.delete();
			}
		}
	}

	//---------------------------------------------------
	//          database field type schemas
	//---------------------------------------------------
	//Field type mappings:
	//fields of these types can be read from and written to the database
	//key: field type class name
	private Map<String, FieldOperations> storableTypes = new HashMap<String, FieldOperations>();
	//construct primitive type mappings
	private void initStorableTypes() {
		//String
		storableTypes.put(String.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// Strings are stored and read as they are, with the field name as the key.
				field.set(dao, c.getString(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), (String)field.get(dao));
			}
		});
		//char primitive
		storableTypes.put(char.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// A char travels as a short. The cast keeps all 16 bits, so 0xFFFF is stored as -1
				// and the reverse cast reads it back as 0xFFFF.
				field.setChar(dao, (char)c.getShort(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), (short)field.getChar(dao));
			}
		});
		//Character
		storableTypes.put(Character.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// Each wrapper type tests isNull first, so a SQL NULL comes back as a null field
				// instead of a number.
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Character((char)c.getShort(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Character ch = (Character)field.get(dao);
				if (ch==null) {
					values.putNull(field.getName());
				} else {
					// A null wrapper is written as an explicit NULL, so updates clear the column
					// instead of leaving it out.
					values.put(field.getName(), (short)(char)ch);
				}
			}
		});
		//byte primitive
		storableTypes.put(byte.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// A byte travels as a short. On read the narrowing cast keeps only the low 8 bits,
				// so a stored 300 (0x12C) reads back as 44 (0x2C).
				field.setByte(dao, (byte)c.getShort(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), (short)field.getByte(dao));
			}
		});
		//Byte
		storableTypes.put(Byte.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Byte((byte)c.getShort(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Byte b = (Byte)field.get(dao);
				if (b==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), (short)(byte)b);
				}
			}
		});
		//short primitive
		storableTypes.put(short.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				field.setShort(dao, c.getShort(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), field.getShort(dao));
			}
		});
		//Short
		storableTypes.put(Short.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Short(c.getShort(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Short s = (Short)field.get(dao);
				if (s==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), s);
				}
			}
		});
		//int primitive
		storableTypes.put(int.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// Primitive fields have no null check, so a SQL NULL is read as whatever getInt
				// gives for it.
				field.setInt(dao, c.getInt(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), field.getInt(dao));
			}
		});
		//Integer
		storableTypes.put(Integer.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Integer(c.getInt(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Integer i = (Integer)field.get(dao);
				if (i==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), i);
				}
			}
		});
		//long primitive
		storableTypes.put(long.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// long columns hold 64-bit values, so SQLite integer rowids fit without narrowing.
				field.setLong(dao, c.getLong(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), field.getLong(dao));
			}
		});
		//Long
		storableTypes.put(Long.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Long(c.getLong(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Long l = (Long)field.get(dao);
				if (l==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), l);
				}
			}
		});
		//float primitive
		storableTypes.put(float.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// A float is written to ContentValues as a Float and read back with getFloat.
				field.setFloat(dao, c.getFloat(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), field.getFloat(dao));
			}
		});
		//Float
		storableTypes.put(Float.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Float(c.getFloat(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Float f = (Float)field.get(dao);
				if (f==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), f);
				}
			}
		});
		//double primitive
		storableTypes.put(double.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				field.setDouble(dao, c.getDouble(colIndex));
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), field.getDouble(dao));
			}
		});
		//Double
		storableTypes.put(Double.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					field.set(dao, new Double(c.getDouble(colIndex)));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Double d = (Double)field.get(dao);
				if (d==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), d);
				}
			}
		});
		//boolean
		storableTypes.put(boolean.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				// Booleans are stored as 1 or 0. On read any nonzero value counts as true, so a
				// stored 2 reads back as true.
				field.setBoolean(dao, c.getShort(colIndex)!=0);
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				values.put(field.getName(), (short)(field.getBoolean(dao)?1:0));
			}
		});
		//Boolean
		storableTypes.put(Boolean.class.getName(), new FieldOperations() {
			@Override
			public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException {
				if (c.isNull(colIndex)) {
					field.set(dao, null);
				} else {
					// Same rule as the primitive boolean, plus the NULL case shared by all wrapper
					// types.
					field.set(dao, new Boolean(c.getShort(colIndex)!=0));
				}
			}
			@Override
			public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException {
				Boolean bo = (Boolean)field.get(dao);
				if (bo==null) {
					values.putNull(field.getName());
				} else {
					values.put(field.getName(), (short)(bo?1:0));
				}
			}
		});
	}
	
	//definition of an interface for cursor/ContentValues <-> field operations
	private interface FieldOperations {
		//getters and setters for specified object type
		public void setField(Field field, Object dao, int colIndex, Cursor c) throws IllegalAccessException;
		/**
		 * setField copies column colIndex of the cursor's current row into the field of dao.
		 * getField adds the field's value to values under the field's own name, which is how field
		 * names become column names.
		 */
		public void getField(Field field, Object dao, ContentValues values) throws IllegalAccessException;
	}
	
	//---------------------------------------------------
	//               private utils
	//---------------------------------------------------

	private Field[] getFields(Class classFile, String[] fieldnames) {
		// Class.getField finds only public fields, inherited ones included. Names with no such
		// field are dropped, so the result can be shorter than fieldnames, and it keeps the order
		// of the names given.
		List<Field> list = new LinkedList<Field>();
		for(String fieldName : fieldnames) {
			try {
				list.add(classFile.getField(fieldName));
			} catch (NoSuchFieldException e) {
				//missing fields are skipped
			}
		}
		return list.toArray(new Field[list.size()]);
	}
	
	/**
	 * Cache entry whose size is the length of the joined column string, so "id,name" counts 7.
	 */
	private static class CachedAttributeList extends Cache.CachedObject {
		
		public String attributeList;
		
		public CachedAttributeList(String attrList) {
			attributeList = attrList;
		}
		
		@Override
		public int getObjectSize() {
			return attributeList.length();
		} 
		
	};
	
	//key: class name
	private Cache<String, CachedAttributeList> attributeListCache = new Cache<String, CachedAttributeList>();
	/**
	 * Joins the names of all public fields with commas, so fields id and name give "id,name". The
	 * string is cached per class name, so reflection and joining are skipped while the entry is
	 * cached. Every public field is listed whatever its type, even though rowToObject fills only
	 * the types that have a converter.
	 */
	private void getColumnList(Class classFile, StringBuilder fieldlist) {
		CachedAttributeList cachedAttributeList = attributeListCache.get(classFile.getName());
		String al;
		if (cachedAttributeList==null) {
			Field[] fields = classFile.getFields();
			StringBuilder buffer = new StringBuilder();
			for(Field f : fields) {
				//add field field name
				if (buffer.length()>0) {
					buffer.append(",");
				}
				buffer.append(f.getName());
			}
			al = buffer.toString();
			attributeListCache.put(classFile.getName(), new CachedAttributeList(al));
		} else {
			al = cachedAttributeList.attributeList; 
		}
		fieldlist.append(al);
	}
	
	/**
	 * Same join without the cache, used for the field subsets picked by column names.
	 */
	private void getColumnList(Field[] fields, StringBuilder fieldlist) {
		boolean first = true;
		for(Field f : fields) {
			if (!first) {
				fieldlist.append(",");
			}
			//add field field name
			fieldlist.append(f.getName());
			first = false;
		}
	}
	
	//throws reflection exceptions, callers must catch them
	private void rowToObject(Cursor row, Object dao, Field[] fields) throws java.lang.IllegalAccessException, java.lang.InstantiationException {
		for(Field field : fields) {
			// Columns are looked up by field name, so their position in the SELECT does not
			// matter. A field with no matching column makes getColumnIndexOrThrow throw
			// IllegalArgumentException.
			int colIndex = row.getColumnIndexOrThrow(field.getName());
			FieldOperations conversionOperations = storableTypes.get(field.getType().getName());
			// Fields of a type without a converter are left as they were.
			if (conversionOperations!=null) {
				conversionOperations.setField(field, dao, colIndex, row);
			}
		}
	}
	
	/**
	 * Adds one entry per field that has a converter, keyed by the field name. values is not
	 * cleared first, so the batch methods clear it between objects.
	 */
	protected void objectToRow(Object dao, Field[] fields, ContentValues values) throws java.lang.IllegalArgumentException, java.lang.IllegalAccessException {
		for(Field field : fields) {
			FieldOperations conversionOperations = storableTypes.get(field.getType().getName());
			if (conversionOperations!=null) {
				conversionOperations.getField(field, dao, values);
			}
		}
	}
	
	//table name and clauses are concatenated into the query unescaped
	private String selectQueryBuilder(String tableName, Field[] fields, String where, String orderBy) {
		// where gets WHERE put in front of it, but orderBy is appended after a single space, so
		// the caller writes the keyword itself. Example: table Road, fields id and name, where
		// "id=?" and orderBy "ORDER BY name" give "SELECT id,name FROM Road WHERE id=? ORDER BY
		// name".
		StringBuilder query = new StringBuilder("SELECT ");
		if (fields==null) {
			query.append("*");
		} else {
			getColumnList(fields,query);
		}
		query.append(" FROM "+tableName);
		if (where!=null) {
			query.append(" WHERE "+where);
		}
		if (orderBy!=null) {
			query.append(" "+orderBy);
		}
		return query.toString();
	}
	
	//table name and clauses are concatenated into the query unescaped
	private String selectQueryBuilder(String tableName, Class classFile ,String where, String orderBy) {
		// Same layout as the Field[] version, but the column list comes from the per-class cache.
		StringBuilder query = new StringBuilder("SELECT ");
		if (classFile==null) {
			query.append("*");
		} else {
			getColumnList(classFile,query);
		}
		query.append(" FROM "+tableName);
		if (where!=null) {
			query.append(" WHERE "+where);
		}
		if (orderBy!=null) {
			query.append(" "+orderBy);
		}
		return query.toString();
	}
	
	//-----------------------------------------------------------
	//               protected methods
	//-----------------------------------------------------------
	//Query methods
	
	protected long getLastNewId() {
		// last_insert_rowid belongs to the connection, so it gives the rowid of the latest
		// successful insert made through db. Callers read it right after their own insert.
		Cursor c = db.rawQuery("SELECT last_insert_rowid()",null);
		c.moveToFirst();
		long newId = c.getLong(0);
		c.close();
		return newId;
	}
	
	//make a select query and fill the object from the first row
	//record data to object members by reflection
	protected boolean getObject(Object dao, String tableName, Class classFile, String where, String[] whereArgs, String orderBy) {
		// classFile chooses both the columns selected and the fields written into dao. A classFile
		// whose fields do not belong to dao's class makes Field.set throw, and the method then
		// returns false.
		if (classFile==null) {
			classFile = dao.getClass();
		}
		String table = tableName!=null?tableName:classFile.getSimpleName();
		String query = selectQueryBuilder(table, classFile, where, orderBy);
		Cursor c = db.rawQuery(query,whereArgs);
		c.moveToFirst();
		// Only the first row is used. A query with no rows returns false and leaves dao untouched.
		boolean success = !c.isAfterLast();
		if (success) {
			try {
				Field[] fields = classFile.getFields();
				rowToObject(c, dao, fields);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
		c.close();
		return success;
	}
	
	/**
	 * Column names that are not public fields of dao's class are dropped by getFields, so the
	 * SELECT lists only fields that can be filled.
	 */
	protected boolean getObject(Object dao, String tableName, String[] columns, String where, String[] whereArgs, String orderBy) {
		Class classFile = dao.getClass();
		String table = tableName!=null?tableName:classFile.getSimpleName();
		Field[] fields;
		if (columns!=null) {
			fields = getFields(classFile, columns);
		} else {
			fields = classFile.getFields();
		}
		String query = selectQueryBuilder(table, fields, where, orderBy);
		Cursor c = db.rawQuery(query,whereArgs);
		c.moveToFirst();
		boolean success = !c.isAfterLast();
		if (success) {
			try {
				rowToObject(c, dao, fields);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}
		c.close();
		return success;
	}
	
	//table name is same as class name
	protected boolean getObject(Object dao, String where, String[] whereArgs, String orderBy) {
		// Uses the simple class name as the table name and all public fields as the columns.
		Class classFile = dao.getClass();
		return getObject(dao, classFile.getSimpleName(), classFile, where, whereArgs, orderBy);
	}
	
	protected boolean getObjectById(long id, Object dao, String tableName, Class classFile) {
		// All three getObjectById variants match the row whose id column equals id, bound as a
		// string argument.
		return getObject(dao, tableName, classFile, "id=?", new String[] {Long.toString(id)}, null);
	}
	
	protected boolean getObjectById(long id, Object dao, String tableName, String[] columns) {
		return getObject(dao, tableName, columns, "id=?", new String[] {Long.toString(id)}, null);
	}
	
	protected boolean getObjectById(long id, Object dao) {
		String[] whereArgs = new String[] {Long.toString(id)};
		Class classFile = dao.getClass();
		return getObject(dao, classFile.getSimpleName(), classFile, "id=?", whereArgs, null);
	}
	
	//iterates through the rows of a query
	//call close at the end!!
	public class TableIterator {
		private Cursor c;
		private Field[] fields;
		/**
		 * The constructor places the cursor on the first row. next fills dao from the current row
		 * and then advances, so hasNext turns false after the last row.
		 */
		private TableIterator(Cursor c, Field[] fields) {
			this.c = c;
			this.fields = fields;
			c.moveToFirst();
		}
		public boolean hasNext() {
			return !c.isAfterLast();
		}
		/**
		 * If rowToObject throws, the cursor does not advance. Callers must move it on themselves,
		 * as getObjects does, or the same row is tried again.
		 */
		public void next(Object dao) throws Exception {
			rowToObject(c, dao, fields);
			c.moveToNext();
		}
		public void close() {
			c.close();
		}
	}
	
	/**
	 * With columns null, every public field of queryClass is selected and mapped. Otherwise only
	 * the named fields that exist are used.
	 */
	protected TableIterator getObjectsIterator(String tableName, Class queryClass, String[] columns, String where, String[] whereArgs, String orderBy, Cancellable cancellable) {
		
		if (tableName==null) {
			tableName = queryClass.getSimpleName();
		}
		
		String query;
		Field[] queryFields;
		
		if (columns==null) {
			queryFields = queryClass.getFields();
			query = selectQueryBuilder(tableName, queryClass, where, orderBy);
		} else {
			queryFields = getFields(queryClass, columns);
			query = selectQueryBuilder(tableName, queryFields, where, orderBy);
		}
		
		Cursor c = db.rawQuery(query,whereArgs);
		// The cancellable is checked once, right after rawQuery returns. When it is cancelled the
		// cursor is closed and null is returned, so callers that pass one must test for null.
		if (cancellable!=null) {
			if (cancellable.isCancelled()) {
				c.close();
				return null;
			}
		}
		
		return new TableIterator(c, queryFields);
	}
	
	//returns object list with members get from database fields
	protected List<?> getObjects(Class<?> queryClass, String where, String[] whereArgs, String orderBy) {
		// queryClass needs a public no-argument constructor for newInstance. A row whose object
		// cannot be built or filled is skipped, so the list can be shorter than the row count.
		String tableName = queryClass.getSimpleName();
		TableIterator it = getObjectsIterator(tableName, queryClass, null, where, whereArgs, orderBy, null);
		List<Object> objects = new LinkedList<Object>();
		while(it.hasNext()) {
			try {
				Object dao = queryClass.newInstance();
				it.next(dao);
				objects.add(dao);
			} catch (Exception e) {
				e.printStackTrace();
				// The row that failed is skipped, so the loop goes on to the next one.
				it.c.moveToNext();
			}
		}
		it.close();
		return objects;
	}
	
	//returns view object list with members get from database fields
	//reuses the instances of viewObjectList when it is given
	protected List<?> getObjects(String tableName, Class queryClass, String[] columns, Class viewClass, String where, String[] whereArgs, String orderBy, List viewObjectList) {
		// The table defaults to viewClass's simple name, while the columns come from queryClass.
		// Rows fill objects taken in order from viewObjectList first and then new viewClass
		// instances. Example: a list of 2 and 3 rows refills both objects and creates one. The
		// result is a new list, and viewObjectList itself is not modified.
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		Iterator<?> listIterator = viewObjectList!=null?viewObjectList.iterator():null;
		
		TableIterator it = getObjectsIterator(table, queryClass, columns, where, whereArgs, orderBy, null);
		List<Object> objects = new LinkedList<Object>();
		Object dao;
		while(it.hasNext()) {
			try {
				if (listIterator!=null && listIterator.hasNext()) {
					dao = listIterator.next();
				} else {
					dao = viewClass.newInstance();
				}
				it.next(dao);
				objects.add(dao);
			} catch (Exception e) {
				e.printStackTrace();
				// The row that failed is skipped, so the loop goes on to the next one.
				it.c.moveToNext();
			}
		}
		it.close();
		return objects;
	}
	
	//Insert and update object in the database
	//If tableName is null, then the method uses the simple class name
	protected void insertObject(Object dao, String tableName, Class daoClass, boolean ignoreId) {
		//base DAO class is the real instance class if daoClass is null 
		if (daoClass==null) {
			// The table is named after the runtime class when daoClass is null. A daoClass that is
			// a superclass limits the written columns to its fields.
			daoClass = dao.getClass();
		}
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			// Every public field that has a converter becomes a column, and that includes id
			// unless ignoreId removes it.
			Field[] fields = daoClass.getFields();
			objectToRow(dao, fields, values);
			
			//Id field processing
			if (ignoreId) {
				// The id column is left out so the database supplies the key. The new rowid is
				// then written back into an int or a long id field; fields of other types, and the
				// id after a failed insert, are left unchanged.
				values.remove("id");
			}
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, which is why the id
			// write-back tests for it.
			long newId = db.insert(table, null, values);
			
			if (ignoreId && newId != -1) {
				// With ignoreId, a class without a public id field makes getField throw after the
				// row is already stored. The exception is only printed.
				Field id = daoClass.getField("id");
				if (id.getType().equals(int.class)) {
					id.set(dao, (int)getLastNewId());
				} else if (id.getType().equals(long.class)) {
					id.set(dao, getLastNewId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Insert view object into a database table
	protected void insertObject(Object viewObject, String tableName, String[] viewColumns, boolean ignoreId) {
		// Writes only the listed columns that exist on the view object's class, and looks up the
		// id field on that same class.
		Class viewClass = viewObject.getClass();
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			objectToRow(viewObject, viewFields, values);
			
			//Id field processing
			if (ignoreId) {
				values.remove("id");
			}
			long newId = db.insert(table, null, values);
			
			if (ignoreId && newId != -1) {
				Field id = viewClass.getField("id");
				if (id.getType().equals(int.class)) {
					id.set(viewObject, (int)getLastNewId());
				} else if (id.getType().equals(long.class)) {
					id.set(viewObject, getLastNewId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void insertObject(Object dao, boolean ignoreId) {
		//database table name defaulted by DAO class name
		Class daoClass = dao.getClass();
		// Table name and field set both come from the runtime class.
		insertObject(dao, daoClass.getSimpleName(), daoClass, ignoreId);
	}
	
	/**
	 * One ContentValues is reused and cleared after each object, so one object's columns never
	 * carry over into the next. No transaction is opened here, and the first exception stops the
	 * loop with earlier rows kept. Callers that need all-or-nothing wrap the call in
	 * beginTransaction/commitTransaction.
	 */
	protected void insertObjects(List<Object> objectList, String tableName, Class daoClass, boolean ignoreId) {
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			Field[] fields = daoClass.getFields();
			for(Object dao : objectList) {
				objectToRow(dao, fields, values);
				
				//Id field processing
				if (ignoreId) {
					values.remove("id");
				}
				long newId = db.insert(table, null, values);
				
				if (ignoreId && newId != -1) {
					Field id = daoClass.getField("id");
					if (id.getType().equals(int.class)) {
						id.set(dao, (int)getLastNewId());
					} else if (id.getType().equals(long.class)) {
						id.set(dao, getLastNewId());
					}
				}
				
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//inserts each view object of the list
	protected void insertObjects(List<Object> viewObjectList, String tableName, String[] viewColumns, boolean ignoreId) {
		// An empty list returns before get(0). Every element is then read with the fields of the
		// first element's class.
		if (viewObjectList.isEmpty()) {
			return;
		}
		Class viewClass = viewObjectList.get(0).getClass();
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			for(Object viewObject : viewObjectList) {
				objectToRow(viewObject, viewFields, values);
				
				//Id field processing
				if (ignoreId) {
					values.remove("id");
				}
				long newId = db.insert(table, null, values);
				
				if (ignoreId && newId != -1) {
					Field id = viewClass.getField("id");
					if (id.getType().equals(int.class)) {
						id.set(viewObject, (int)getLastNewId());
					} else if (id.getType().equals(long.class)) {
						id.set(viewObject, getLastNewId());
					}
				}
				
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void insertObjects(List<Object> daoObjects, boolean ignoreId) {
		// The empty check is needed because the class is taken from the first element.
		if (daoObjects.isEmpty()) {
			return;
		}
		//database table name defaulted by DAO class name
		Class daoClass = daoObjects.get(0).getClass();
		insertObjects(daoObjects, daoClass.getSimpleName(), daoClass, ignoreId);
	}

	/**
	 * Finds the row by the object's int or long id, and targets id -1 for any other id type. id is
	 * removed from values, so the key column itself is not rewritten. Exceptions reach the caller,
	 * unlike in the batch variants.
	 */
	protected void updateObject(Object dao, String tableName, Class daoClass) throws Exception {
		//base DAO class is the real instance class if daoClass is null 
		if (daoClass==null) {
			daoClass = dao.getClass();
		}
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		Field[] fields = daoClass.getFields();
		objectToRow(dao, fields, values);
		
		Field id = daoClass.getField("id");
		long idValue;
		if (id.getType().equals(int.class)) {
			idValue = id.getInt(dao);
		} else if (id.getType().equals(long.class)) {
			idValue = id.getLong(dao);
		} else {
			idValue = -1;
		}
		values.remove("id");
		
		String where = "id=?";
		String[] whereArgs = new String[] {Long.toString(idValue)};
		// When no row has that id nothing is written and no error is raised.
		db.update(table, values, where, whereArgs);
	}
	
	//update view object
	protected void updateObject(Object viewObject, String tableName, String[] viewColumns) throws Exception {
		//use only the database table name defaulted by DAO class name
		Class viewClass = viewObject.getClass();
		// Only the listed columns that exist are written, but the row is still found through the
		// view class's public id field.
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		objectToRow(viewObject, viewFields, values);
		
		Field id = viewClass.getField("id");
		long idValue;
		if (id.getType().equals(int.class)) {
			idValue = id.getInt(viewObject);
		} else if (id.getType().equals(long.class)) {
			idValue = id.getLong(viewObject);
		} else {
			idValue = -1;
		}
		values.remove("id");
		
		String where = "id=?";
		String[] whereArgs = new String[] {Long.toString(idValue)};
		db.update(table, values, where, whereArgs);
	}
	
	protected void updateObject(Object dao) throws Exception {
		//database table name defaulted by DAO class name
		Class daoClass = dao.getClass();
		updateObject(dao, daoClass.getSimpleName(), daoClass);
	}

	/**
	 * The id field is looked up again for each object. The first exception stops the loop, leaving
	 * earlier updates in place.
	 */
	protected void updateObjects(List<Object> daoObjects, String tableName, Class daoClass) {
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			Field[] fields = daoClass.getFields();
			for(Object dao : daoObjects) {
				objectToRow(dao, fields, values);
				
				Field id = daoClass.getField("id");
				long idValue;
				if (id.getType().equals(int.class)) {
					idValue = id.getInt(dao);
				} else if (id.getType().equals(long.class)) {
					idValue = id.getLong(dao);
				} else {
					idValue = -1;
				}
				values.remove("id");
				
				String where = "id=?";
				String[] whereArgs = new String[] {Long.toString(idValue)};
				db.update(table, values, where, whereArgs);
				
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void updateObjects(List<Object> viewObjects, String tableName, String[] viewColumns) {
		// An empty list returns before get(0). Every element is then read with the first element's
		// fields.
		if (viewObjects.isEmpty()) {
			return;
		}
		//use only the database table name defaulted by DAO class name
		Class viewClass = viewObjects.get(0).getClass();
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		ContentValues values = new ContentValues();
		try {
			for(Object viewObject : viewObjects) {
				objectToRow(viewObject, viewFields, values);
				
				Field id = viewClass.getField("id");
				long idValue;
				if (id.getType().equals(int.class)) {
					idValue = id.getInt(viewObject);
				} else if (id.getType().equals(long.class)) {
					idValue = id.getLong(viewObject);
				} else {
					idValue = -1;
				}
				values.remove("id");
				
				String where = "id=?";
				String[] whereArgs = new String[] {Long.toString(idValue)};
				db.update(table, values, where, whereArgs);
				
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void updateObjects(List<Object> daoObjects) {
		if (daoObjects.isEmpty()) {
			return;
		}
		//use only the database table name defaulted by DAO class name
		Class daoClass = daoObjects.get(0).getClass();
		updateObjects(daoObjects, daoClass.getSimpleName(), daoClass);
	}
	
	//updates or insert new database entry
	protected void insertOrUpdateObject(Object dao, String tableName, Class daoClass) throws Exception {
		//base DAO class is the real instance class if daoClass is null 
		if (daoClass==null) {
			daoClass = dao.getClass();
		}
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		
		ContentValues values = new ContentValues();
		Field[] fields = daoClass.getFields();
		objectToRow(dao, fields, values);
		
		// Example: an int id 7 gives whereArgs {"7"}. If SELECT id finds a row, it is updated.
		// Otherwise a row is inserted from the same values. Unlike updateObject, id stays in
		// values, so an inserted row keeps id 7.
		Field id = daoClass.getField("id");
		String idValue;
		if (id.getType().equals(int.class)) {
			idValue = Integer.toString(id.getInt(dao));
		} else if (id.getType().equals(long.class)) {
			idValue = Long.toString(id.getLong(dao));
		} else {
			idValue = "";
		}
		
		String where = "id=?";
		String[] whereArgs = new String[] {idValue};
		
		String query = "SELECT id FROM "+table+" WHERE "+where;
		
		// A row count greater than zero alone decides between update and insert. The select cursor
		// is closed before either write.
		Cursor c = db.rawQuery(query,whereArgs);
		c.moveToFirst();
		boolean success = !c.isAfterLast();
		if (success) {
			c.close();
			db.update(table, values, where, whereArgs);
		} else {
			c.close();
			db.insert(table, null, values);
		}
	}
		
	//updates or insert new database entry
	protected void insertOrUpdateObject(Object viewObject, String tableName, String[] viewColumns) throws Exception {
		Class viewClass = viewObject.getClass();
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		
		// Reflection and SQL exceptions are printed and swallowed here, while the DAO variant lets
		// them reach the caller.
		try {
			ContentValues values = new ContentValues();
			objectToRow(viewObject, viewFields, values);
			
			Field id = viewClass.getField("id");
			String idValue="";
			if (id.getType().equals(int.class)) {
				idValue = Integer.toString(id.getInt(viewObject));
			} else if (id.getType().equals(long.class)) {
				idValue = Long.toString(id.getLong(viewObject));
			}
			
			String where = "id=?";
			String[] whereArgs = new String[] {idValue};
			
			String query = "SELECT id FROM "+table+" WHERE "+where;
			
			Cursor c = db.rawQuery(query,whereArgs);
			c.moveToFirst();
			boolean success = !c.isAfterLast();
			if (success) {
				c.close();
				db.update(table, values, where, whereArgs);
			} else {
				c.close();
				db.insert(table, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void insertOrUpdateObject(Object dao) throws Exception {
		//database table name defaulted by DAO class name
		Class daoClass = dao.getClass();
		insertOrUpdateObject(dao, daoClass.getSimpleName(), daoClass);
	}
	
	//updates or insert new database entry
	protected void insertOrUpdateObjects(List<Object> daoObjects, String tableName, Class daoClass) {
		//use only the database table name defaulted by DAO class name
		String table = (tableName==null)?daoClass.getSimpleName():tableName;
		// Same rule as insertOrUpdateObject for each element. values is cleared after each
		// element, and the first exception ends the loop.
		try {
			ContentValues values = new ContentValues();
			Field[] fields = daoClass.getFields();
			for(Object dao : daoObjects) {
				objectToRow(dao, fields, values);
				
				Field id = daoClass.getField("id");
				String idValue="";
				if (id.getType().equals(int.class)) {
					idValue = Integer.toString(id.getInt(dao));
				} else if (id.getType().equals(long.class)) {
					idValue = Long.toString(id.getLong(dao));
				}
				
				String where = "id=?";
				String[] whereArgs = new String[] {idValue};
				
				String query = "SELECT id FROM "+table+" WHERE "+where;
				
				Cursor c = db.rawQuery(query,whereArgs);
				c.moveToFirst();
				boolean success = !c.isAfterLast();
				if (success) {
					c.close();
					db.update(table, values, where, whereArgs);
				} else {
					c.close();
					db.insert(table, null, values);
				}
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//updates or insert new database entries for each view object
	protected void insertOrUpdateObjects(List<Object> viewObjectList, String tableName, String[] viewColumns) {
		// An empty list returns before get(0). The first element's class supplies the fields and
		// the default table name.
		if (viewObjectList.isEmpty()) {
			return;
		}
		Class viewClass = viewObjectList.get(0).getClass();
		Field[] viewFields = viewColumns!=null?getFields(viewClass, viewColumns):viewClass.getFields();
		String table = (tableName==null)?viewClass.getSimpleName():tableName;
		try {
			ContentValues values = new ContentValues();
			for(Object viewObject : viewObjectList) {
				objectToRow(viewObject, viewFields, values);
				
				Field id = viewClass.getField("id");
				String idValue="";
				if (id.getType().equals(int.class)) {
					idValue = Integer.toString(id.getInt(viewObject));
				} else if (id.getType().equals(long.class)) {
					idValue = Long.toString(id.getLong(viewObject));
				}
				
				String where = "id=?";
				String[] whereArgs = new String[] {idValue};
				
				String query = "SELECT id FROM "+table+" WHERE "+where;
				
				Cursor c = db.rawQuery(query,whereArgs);
				c.moveToFirst();
				boolean success = !c.isAfterLast();
				if (success) {
					c.close();
					db.update(table, values, where, whereArgs);
				} else {
					c.close();
					db.insert(table, null, values);
				}
				values.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void insertOrUpdateObjects(List<Object> daoObjects) {
		// The empty check is needed because the class is taken from the first element.
		if (daoObjects.isEmpty()) {
			return;
		}
	//database table name defaulted by DAO class name
		Class daoClass = daoObjects.get(0).getClass();
		insertOrUpdateObjects(daoObjects, daoClass.getSimpleName(), daoClass);
	}

	protected void deleteObject(long id, String tableName) throws Exception {
		String whereClause = "id=?";
		String[] whereArgs = new String[] {Long.toString(id)};
		
		// A missing row is not an error, and delete then simply removes nothing.
		db.delete(tableName, whereClause, whereArgs);
	}

	//returns -1 if the query returns no row
	protected int getRowCount(String tableName, String whereClause, String[] whereArgs) {
		// Example: table Road and where "type=?" give "SELECT count(*) FROM Road WHERE type=?".
		String query = "SELECT count(*) FROM "+tableName;
		if (whereClause!=null) {
			query+=" WHERE "+whereClause;
		} else {
			// Without a where clause the statement has no placeholders, and Android rejects bind
			// arguments that have nothing to bind to, so they are dropped.
			whereArgs = null;
		}
		Cursor c = db.rawQuery(query,whereArgs);
		c.moveToFirst();
		int count = !c.isAfterLast()?c.getInt(0):-1;
		c.close();
		return count;
	}
	
	//--------------------------------------------------------------------
	//                        public utility methods
	//--------------------------------------------------------------------
	
	
	//opens the already deployed database file, db stays null if it cannot be opened
	private void tryOpen(ContextWrapper context, String database_name) {
		try {
			// getDatabasePath gives the app's standard location for a database of that name.
			File dbFile = context.getDatabasePath(database_name);
			// OPEN_READWRITE opens without creating the file, so a missing file leaves db
			// null.
			db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			db = null;
		}
	}
	
	//opens the database, copies it from the assets if it is not deployed yet
	public void open(ContextWrapper context, String database_name) throws Exception {
		
		// Example of a fresh install: the first tryOpen leaves db null, the asset is copied over a
		// newly created file, and the second tryOpen opens the copy. An existing file is opened as
		// it is and never overwritten.
		tryOpen(context, database_name);
		if (db==null) {
			InputStream is = null;
			FileOutputStream fos = null;
			
			try {
				//create the database file before copying the asset over it
				context.openOrCreateDatabase(database_name, Context.MODE_PRIVATE, null).close();
				is = context.getResources().getAssets().open(database_name);
				// This stream can open the path because openOrCreateDatabase above has already
				// made the databases directory and the file.
				fos = new FileOutputStream(context.getDatabasePath(database_name));
				
				byte[] buf = new byte[2048];
				int len;
				while((len = is.read(buf))>0) {
					fos.write(buf, 0, len);
				}
			} catch (Exception e) {
				// A failed copy is only printed. The second tryOpen decides the outcome, and the
				// exception below reports it.
				e.printStackTrace();
			} finally {
		    	try {
					if (is!=null) {
						is.close();
					}
					if (fos!=null) {
						fos.close();
					}
				} catch (Exception e) { /*silent*/ }
			}
			tryOpen(context, database_name);
		}
		
		if (db==null) {
			throw new Exception("Cannot open database");
		}
		// Runs on every successful open, so a higher supported version is applied the next time an
		// existing file is opened.
		upgradeDbVersion(context);
	}
	
	/**
	 * Setting db to null makes isOpened return false and getDatabase return null, and open() may
	 * be called again afterwards.
	 */
	public void close() {
		if (db!=null) {
			db.close();
			db = null;
		}
	}
	
	public void beginReading() {
		// These methods only lock and unlock. No method of this class calls them, so callers pair
		// them around their own database work.
		readLock.lock();
	}
	public void endReading() {
		readLock.unlock();
	}
	
	public void beginWriting() {
		writeLock.lock();
	}
	public void endWriting() {
		writeLock.unlock();
	}
	
	//indicates if the dbHandler is ready to execute queries
	public boolean isOpened() {
		return db!=null;
	}
	
	public void beginTransaction() {
		// Android transactions nest, and each begin must be matched by one commitTransaction or
		// rollbackTransaction.
		db.beginTransaction();
	}
	public void commitTransaction() {
		// Does nothing outside a transaction. Otherwise it marks the innermost transaction
		// successful and ends it, and when nested the outermost end still decides whether the work
		// is kept.
		if (!db.inTransaction()) {
			return;
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	public void rollbackTransaction() {
		// Ending without setTransactionSuccessful discards the changes, and when nested this makes
		// the enclosing transaction roll back as well.
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}
	
	public void setSynchronousWrite(boolean on) {
		String value = on?"ON":"OFF";
		db.execSQL("PRAGMA synchronous="+value);
	}
	
	public void setCacheSize(int pages) {
		// SQLite reads a positive value as a number of pages and a negative one as a size in KiB.
		db.execSQL("PRAGMA cache_size="+Integer.toString(pages));
	}
	public int getCacheSize() {
		Cursor c = db.rawQuery("PRAGMA cache_size", null);
		c.moveToFirst();
		int size = c.isAfterLast()?-1:c.getInt(0);
		c.close();
		return size;
	}
	
	public void putSettingsEntry(String key, String value) {
		// Counts the rows with this key first, then inserts key and value when there are none and
		// otherwise updates only value. A Settings table with key and value columns must already
		// exist in the database, because it is not created here.
		Cursor c = db.rawQuery("SELECT count(*) FROM Settings WHERE key=?", new String[] {key});
		c.moveToFirst();
		int count = c.isAfterLast()?0:c.getInt(0);
		c.close();
		
		ContentValues values = new ContentValues();
		values.put("value", value);
		if (count==0) {
			values.put("key", key);
			db.insert("Settings", null, values);
		} else {
			db.update("Settings", values, "key=?", new String[] {key});
		}
	}
	public String getSettingsEntry(String key) {
		Cursor c = db.rawQuery("SELECT value FROM Settings WHERE key=?", new String[] {key});
		c.moveToFirst();
		// A missing key and a stored empty string both read back as "".
		String value = c.isAfterLast()?"":c.getString(0);
		c.close();
		return value;
	}
	public void removeSettingsEntry(String key) {
		// Removing a key that is not stored deletes nothing and raises no error.
		db.delete("Settings", "key=?", new String[] {key});
	}
	
	//only works with SQLITE3
	protected boolean copyDataStructure(String dataObjectName, String sourceDbPrefix, String targetDbPrefix) {
		// Reads the CREATE statement SQLite keeps in sqlite_master for the schema named by
		// sourceDbPrefix, such as assets while it is attached during an upgrade. A name with no
		// stored statement returns false.
		Cursor c = db.rawQuery("SELECT sql FROM " + sourceDbPrefix + ".sqlite_master WHERE name=?", new String[]{dataObjectName});
		c.moveToFirst();
		String SQL = c.isAfterLast()?"":c.getString(0);
		c.close();
		if (SQL.equals("")) {
			return false;
		} else {
			//to create the same structure in other database insert prefix before table/index name
			if (targetDbPrefix!=null) {
				// Whitespace is collapsed to single spaces so that the lowercase prefix test below
				// matches. Example: "CREATE\n  TABLE Road(...)" becomes "CREATE TABLE Road(...)",
				// and with targetDbPrefix "main" it becomes "create table main.Road(...)".
				SQL = SQL.replaceAll("\n", " ");
				SQL = SQL.replaceAll("\r", " ");
				SQL = SQL.replaceAll("\t", " ");
				while (SQL.contains("  ")) {
					SQL = SQL.replaceAll("  ", " ");
				}
				SQL = SQL.trim();
				//insert the target database prefix after the create keywords
				String[] toCompare = new String[]{"create table ", "create index "};
				String SQLlc = SQL.toLowerCase();
				// Only statements that start exactly with "create table " or "create index " get
				// the prefix. Any other statement runs unchanged.
				for(String cmprTo : toCompare) {
					if (SQLlc.startsWith(cmprTo)) {
						SQL = cmprTo+targetDbPrefix+"."+SQL.substring(cmprTo.length());
					}
				}
			}
			try {
				// With a null targetDbPrefix the statement runs unchanged, so the object is
				// created where the source SQL names it, which is usually main.
				db.execSQL(SQL);
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	
	//only works with SQLITE3
	protected boolean copyTableContent(String dataObjectName, String sourceDbPrefix, String targetDbPrefix) {
		try {
			if (targetDbPrefix==null) {
				targetDbPrefix="main";
			}
			// SELECT * copies columns by position, so source and target must list their columns in
			// the same order, as they do after copyDataStructure. A null target means main, the
			// schema of the opened database file.
			db.execSQL("INSERT INTO "+targetDbPrefix+"."+dataObjectName+" SELECT * FROM "+sourceDbPrefix+"."+dataObjectName);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
