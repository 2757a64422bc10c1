/*
 * Maps CDTSMessageObject entities to rows of the CDTSMESSAGE_OBJECT SQLite table through greenDAO,
 * keyed by the row id. Each Properties ordinal is the column's position in createTable, its cursor
 * offset in readEntity, and one less than its bind index in bindValues, so adding or reordering a
 * field means editing all of these in step. On insert, bindValues fills the statement and
 * updateKeyAfterInsert writes the row id back into the entity. Reading uses readKey for the key
 * alone and readEntity for whole rows, with a null field kept as SQL NULL.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CDTSMESSAGE_OBJECT".
*/
public class CDTSMessageObjectDao extends AbstractDao<CDTSMessageObject, Long> {

    public static final String TABLENAME = "CDTSMESSAGE_OBJECT";

    /**
     * Properties of entity CDTSMessageObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key, stored in "_id"; ordinal 0 means bind index 1 and cursor offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Its column is named FROM, an SQL keyword, so every statement has to quote it.
         */
        public final static Property From = new Property(1, String.class, "from", false, "FROM");
        public final static Property Time = new Property(2, String.class, "time", false, "TIME");
        public final static Property TypeOne = new Property(3, Long.class, "typeOne", false, "TYPE_ONE");
        public final static Property TypeTwo = new Property(4, Long.class, "typeTwo", false, "TYPE_TWO");
        public final static Property Msg = new Property(5, String.class, "msg", false, "MSG");
    };


    public CDTSMessageObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDTSMessageObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS ...", so a
        // repeated call does not fail on an existing table.
        db.execSQL("CREATE TABLE " + constraint + "'CDTSMESSAGE_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'FROM' TEXT," + // 1: from
                "'TIME' TEXT," + // 2: time
                "'TYPE_ONE' INTEGER," + // 3: typeOne
                "'TYPE_TWO' INTEGER," + // 4: typeTwo
                "'MSG' TEXT);"); // 5: msg
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, execSQL throws when the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDTSMESSAGE_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDTSMessageObject entity) {
        // The statement is reused for each entity; clearing keeps a null field below from
        // inheriting the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving parameter 1 unbound makes it NULL, so SQLite chooses the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(2, from);
        }
 
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(3, time);
        }
 
        Long typeOne = entity.getTypeOne();
        if (typeOne != null) {
            stmt.bindLong(4, typeOne);
        }
 
        Long typeTwo = entity.getTypeTwo();
        if (typeTwo != null) {
            stmt.bindLong(5, typeTwo);
        }
 
        String msg = entity.getMsg();
        if (msg != null) {
            stmt.bindString(6, msg);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives null, not the 0 that getLong returns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDTSMessageObject readEntity(Cursor cursor, int offset) {
        // The constructor's arguments follow the column order: id, from, time, typeOne, typeTwo,
        // msg.
        CDTSMessageObject entity = new CDTSMessageObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // from
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // time
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // typeOne
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // typeTwo
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // msg
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDTSMessageObject entity, int offset) {
        // Overwrites every field of the given instance from the row at offset, so the instance can
        // be reused.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFrom(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTypeOne(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTypeTwo(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setMsg(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDTSMessageObject entity, long rowId) {
        // The new row's id goes into the entity; an insert with id null that lands at rowid 5
        // leaves the entity holding 5.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDTSMessageObject entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True allows update() on rows that already exist.
        return true;
    }
    
}
