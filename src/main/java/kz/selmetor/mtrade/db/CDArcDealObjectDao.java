/*
 * Maps CDArcDealObject to the CDARC_DEAL_OBJECT SQLite table for greenDAO's AbstractDao, which
 * calls the overrides here when it inserts, updates and loads rows. Three orderings must agree:
 * the Properties ordinals, the column order in createTable, and the positions used by bindValues
 * (ordinal plus one) and readEntity (offset plus ordinal). Dates are stored as epoch milliseconds
 * in INTEGER columns. A null entity field is written as SQL NULL and reads back as null.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CDARC_DEAL_OBJECT".
*/
public class CDArcDealObjectDao extends AbstractDao<CDArcDealObject, Long> {

    public static final String TABLENAME = "CDARC_DEAL_OBJECT";

    /**
     * Properties of entity CDArcDealObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is marked as the primary key. It maps to _id, whose INTEGER PRIMARY KEY type
         * makes it the SQLite rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property InstrId = new Property(1, Long.class, "instrId", false, "INSTR_ID");
        public final static Property DealSerial = new Property(2, Long.class, "dealSerial", false, "DEAL_SERIAL");
        public final static Property OrdSerial = new Property(3, Long.class, "ordSerial", false, "ORD_SERIAL");
        public final static Property Direct = new Property(4, Long.class, "direct", false, "DIRECT");
        /**
         * The type is java.util.Date, but the column is INTEGER holding milliseconds; bindValues
         * and readEntity do the conversion.
         */
        public final static Property DateTime = new Property(5, java.util.Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Price = new Property(6, Double.class, "price", false, "PRICE");
        public final static Property Quantity = new Property(7, Long.class, "quantity", false, "QUANTITY");
        public final static Property Volume = new Property(8, Double.class, "volume", false, "VOLUME");
    };


    public CDArcDealObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDArcDealObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CDARC_DEAL_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'INSTR_ID' INTEGER," + // 1: instrId
                "'DEAL_SERIAL' INTEGER," + // 2: dealSerial
                "'ORD_SERIAL' INTEGER," + // 3: ordSerial
                "'DIRECT' INTEGER," + // 4: direct
                "'DATE_TIME' INTEGER," + // 5: dateTime
                "'PRICE' REAL," + // 6: price
                "'QUANTITY' INTEGER," + // 7: quantity
                "'VOLUME' REAL);"); // 8: volume
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDARC_DEAL_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDArcDealObject entity) {
        // The statement can be reused for several entities, so old bindings are cleared first; a
        // null field is then left unbound and written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so on insert SQLite picks the rowid and
        // updateKeyAfterInsert copies it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long instrId = entity.getInstrId();
        if (instrId != null) {
            stmt.bindLong(2, instrId);
        }
 
        Long dealSerial = entity.getDealSerial();
        if (dealSerial != null) {
            stmt.bindLong(3, dealSerial);
        }
 
        Long ordSerial = entity.getOrdSerial();
        if (ordSerial != null) {
            stmt.bindLong(4, ordSerial);
        }
 
        Long direct = entity.getDirect();
        if (direct != null) {
            stmt.bindLong(5, direct);
        }
 
        java.util.Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Dates are bound as epoch milliseconds and readEntity rebuilds them with new
            // Date(long), so millisecond precision survives the round trip.
            stmt.bindLong(6, dateTime.getTime());
        }
 
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(7, price);
        }
 
        Long quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(8, quantity);
        }
 
        Double volume = entity.getVolume();
        if (volume != null) {
            stmt.bindDouble(9, volume);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row. The key sits at
        // offset+0, matching ordinal 0 of Properties.Id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDArcDealObject readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before it is read, so a stored NULL comes back as
        // null rather than as a number.
        CDArcDealObject entity = new CDArcDealObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // instrId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // dealSerial
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ordSerial
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // direct
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // dateTime
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // price
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // quantity
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8) // volume
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDArcDealObject entity, int offset) {
        // Fills an existing instance in place, using the same column mapping as the constructor
        // path. It overwrites every field, including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInstrId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDealSerial(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOrdSerial(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDirect(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDateTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setPrice(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setQuantity(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setVolume(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDArcDealObject entity, long rowId) {
        // rowId is the value SQLite assigned on insert. Storing it in the entity lets later update
        // and delete calls find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDArcDealObject entity) {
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
        // Returning true tells the base class that this entity's fields, id included, may be
        // changed in place, as updateKeyAfterInsert and the in-place readEntity do.
        return true;
    }
    
}
