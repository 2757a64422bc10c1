/*
 * Maps CDTransitObject entities to the SQLite table CDTRANSIT_OBJECT through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues writes an entity's thirteen
 * fields into a prepared statement, and readKey and the two readEntity methods turn a cursor row
 * back into a key or an entity. Properties ordinals 0–12, the CREATE TABLE column order, the
 * 1-based bind indexes (ordinal + 1) and the cursor positions (offset + ordinal) must stay
 * aligned. dateTime is the only field that is converted: it is stored as an INTEGER of epoch
 * milliseconds and rebuilt as a Date when read. Null fields become SQL NULL and come back as null.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "CDTRANSIT_OBJECT".
*/
public class CDTransitObjectDao extends AbstractDao<CDTransitObject, Long> {

    /**
     * createTable and dropTable repeat this name as a literal, so all three must change together.
     */
    public static final String TABLENAME = "CDTRANSIT_OBJECT";

    /**
     * Properties of entity CDTransitObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id has the primary-key flag set; every ordinal equals that column's position in
         * createTable and its cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property InstrId = new Property(1, Long.class, "instrId", false, "INSTR_ID");
        public final static Property TransSerial = new Property(2, Long.class, "transSerial", false, "TRANS_SERIAL");
        public final static Property OrdSerial = new Property(3, Long.class, "ordSerial", false, "ORD_SERIAL");
        public final static Property Direct = new Property(4, Long.class, "direct", false, "DIRECT");
        public final static Property Status = new Property(5, Long.class, "status", false, "STATUS");
        /**
         * The Java type is Date while the column is INTEGER; bindValues and readEntity convert
         * between them using milliseconds.
         */
        public final static Property DateTime = new Property(6, java.util.Date.class, "dateTime", false, "DATE_TIME");
        public final static Property Price = new Property(7, Double.class, "price", false, "PRICE");
        public final static Property Quantity = new Property(8, Long.class, "quantity", false, "QUANTITY");
        public final static Property Volume = new Property(9, Double.class, "volume", false, "VOLUME");
        public final static Property Remainder = new Property(10, Long.class, "remainder", false, "REMAINDER");
        public final static Property ExpireDate = new Property(11, Long.class, "expireDate", false, "EXPIRE_DATE");
        public final static Property Account = new Property(12, String.class, "account", false, "ACCOUNT");
    };


    /**
     * Creates the DAO from a DaoConfig alone; the other constructor also passes a DaoSession to
     * the base class.
     */
    public CDTransitObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDTransitObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With false, creating an existing table fails in SQLite; with true, the statement
        // succeeds if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases the SQLite rowid, so inserting with an unbound id
        // makes SQLite generate one.
        db.execSQL("CREATE TABLE " + constraint + "'CDTRANSIT_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'INSTR_ID' INTEGER," + // 1: instrId
                "'TRANS_SERIAL' INTEGER," + // 2: transSerial
                "'ORD_SERIAL' INTEGER," + // 3: ordSerial
                "'DIRECT' INTEGER," + // 4: direct
                "'STATUS' INTEGER," + // 5: status
                "'DATE_TIME' INTEGER," + // 6: dateTime
                "'PRICE' REAL," + // 7: price
                "'QUANTITY' INTEGER," + // 8: quantity
                "'VOLUME' REAL," + // 9: volume
                "'REMAINDER' INTEGER," + // 10: remainder
                "'EXPIRE_DATE' INTEGER," + // 11: expireDate
                "'ACCOUNT' TEXT);"); // 12: account
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDTRANSIT_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDTransitObject entity) {
        // The statement is reused and null fields are skipped, so clearing stops a previous
        // entity's value from staying in an unbound slot; cleared slots are written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is ordinal 0 + 1; leaving a null id unbound lets SQLite choose the rowid on
            // insert.
            stmt.bindLong(1, id);
        }
 
        Long instrId = entity.getInstrId();
        if (instrId != null) {
            stmt.bindLong(2, instrId);
        }
 
        Long transSerial = entity.getTransSerial();
        if (transSerial != null) {
            stmt.bindLong(3, transSerial);
        }
 
        Long ordSerial = entity.getOrdSerial();
        if (ordSerial != null) {
            stmt.bindLong(4, ordSerial);
        }
 
        Long direct = entity.getDirect();
        if (direct != null) {
            stmt.bindLong(5, direct);
        }
 
        Long status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }
 
        java.util.Date dateTime = entity.getDateTime();
        if (dateTime != null) {
            // Example: a Date 1000 ms after the epoch is stored as 1000 at index 7, and readEntity
            // turns that back into an equal Date.
            stmt.bindLong(7, dateTime.getTime());
        }
 
        Double price = entity.getPrice();
        if (price != null) {
            // Price is bound with bindDouble at index 8, since ordinal 7 is a REAL column.
            stmt.bindDouble(8, price);
        }
 
        Long quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(9, quantity);
        }
 
        Double volume = entity.getVolume();
        if (volume != null) {
            stmt.bindDouble(10, volume);
        }
 
        Long remainder = entity.getRemainder();
        if (remainder != null) {
            stmt.bindLong(11, remainder);
        }
 
        Long expireDate = entity.getExpireDate();
        if (expireDate != null) {
            stmt.bindLong(12, expireDate);
        }
 
        String account = entity.getAccount();
        if (account != null) {
            // Account is the last column, ordinal 12, so it binds at index 13.
            stmt.bindString(13, account);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor; isNull maps SQL NULL to a
        // null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDTransitObject readEntity(Cursor cursor, int offset) {
        // Arguments are read in ordinal order and passed by position, so this sequence must match
        // the constructor's parameter list; the dateTime column is wrapped in a new Date.
        CDTransitObject entity = new CDTransitObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // instrId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // transSerial
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // ordSerial
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // direct
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // status
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // dateTime
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // price
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // quantity
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // volume
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // remainder
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // expireDate
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // account
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDTransitObject entity, int offset) {
        // Fills an existing instance in place with the same mapping, writing null wherever the
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInstrId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTransSerial(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOrdSerial(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDirect(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        // Each read creates a new Date from the stored milliseconds, so the entity never shares a
        // Date instance with other rows.
        entity.setDateTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setPrice(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setQuantity(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setVolume(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setRemainder(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setExpireDate(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setAccount(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDTransitObject entity, long rowId) {
        // The rowid from the insert becomes the entity id, which getKey then returns.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDTransitObject entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
