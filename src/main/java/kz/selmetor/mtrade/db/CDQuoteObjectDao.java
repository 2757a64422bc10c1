/*
 * Maps CDQuoteObject entities to rows of the CDQUOTE_OBJECT SQLite table through greenDAO, keyed
 * by the row id. Each field's ordinal in Properties is also its column position in createTable,
 * its cursor offset in both readEntity forms, and one less than its bind index in bindValues, so
 * all four have to change together. On insert, bindValues fills the statement and
 * updateKeyAfterInsert copies the new row id back into the entity. readKey and readEntity turn
 * query rows back into objects, and a null field is stored and read back as SQL NULL.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CDQUOTE_OBJECT".
*/
public class CDQuoteObjectDao extends AbstractDao<CDQuoteObject, Long> {

    public static final String TABLENAME = "CDQUOTE_OBJECT";

    /**
     * Properties of entity CDQuoteObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key, stored in "_id": ordinal 0 is column 0, bind index 1 and cursor offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property InstrId = new Property(1, Long.class, "instrId", false, "INSTR_ID");
        public final static Property Price = new Property(2, Double.class, "price", false, "PRICE");
        public final static Property QtySell = new Property(3, Long.class, "qtySell", false, "QTY_SELL");
        public final static Property QtyBuy = new Property(4, Long.class, "qtyBuy", false, "QTY_BUY");
    };


    public CDQuoteObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDQuoteObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads "CREATE TABLE IF NOT EXISTS 'CDQUOTE_OBJECT'
        // (...)", so calling it again leaves the existing table in place instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CDQUOTE_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'INSTR_ID' INTEGER," + // 1: instrId
                "'PRICE' REAL," + // 2: price
                "'QTY_SELL' INTEGER," + // 3: qtySell
                "'QTY_BUY' INTEGER);"); // 4: qtyBuy
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDQUOTE_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDQuoteObject entity) {
        // Clears values left over from the previous entity bound to this reused statement, so a
        // parameter skipped below is NULL rather than stale.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, which lets SQLite assign the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long instrId = entity.getInstrId();
        if (instrId != null) {
            stmt.bindLong(2, instrId);
        }
 
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(3, price);
        }
 
        Long qtySell = entity.getQtySell();
        if (qtySell != null) {
            stmt.bindLong(4, qtySell);
        }
 
        Long qtyBuy = entity.getQtyBuy();
        if (qtyBuy != null) {
            stmt.bindLong(5, qtyBuy);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id gives null rather than the 0 that getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDQuoteObject readEntity(Cursor cursor, int offset) {
        // The constructor's argument order must follow the column order: id, instrId, price,
        // qtySell, qtyBuy.
        CDQuoteObject entity = new CDQuoteObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // instrId
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // price
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // qtySell
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // qtyBuy
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDQuoteObject entity, int offset) {
        // Refills an existing instance from the row at offset, field by field, instead of creating
        // a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInstrId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPrice(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setQtySell(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setQtyBuy(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDQuoteObject entity, long rowId) {
        // The insert's row id becomes the entity's id; a quote inserted with id null whose row
        // gets rowid 12 now holds 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDQuoteObject entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets update() write changed fields back to existing rows.
        return true;
    }
    
}
