/*
 * Maps CDGrafHistObject to the CDGRAF_HIST_OBJECT SQLite table for greenDAO's AbstractDao, which
 * calls these overrides to bind, read and key rows. The Properties ordinals, the createTable
 * column order, the bindValues parameter indexes (ordinal plus one) and the readEntity positions
 * (offset plus ordinal) must all line up. The date is stored as epoch milliseconds, and null
 * fields are written as NULL and read back as null.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CDGRAF_HIST_OBJECT".
*/
public class CDGrafHistObjectDao extends AbstractDao<CDGrafHistObject, Long> {

    public static final String TABLENAME = "CDGRAF_HIST_OBJECT";

    /**
     * Properties of entity CDGrafHistObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Id is the only primary-key property. Its column _id is INTEGER PRIMARY KEY, so it
         * doubles as the SQLite rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property InstrId = new Property(1, Long.class, "instrId", false, "INSTR_ID");
        /**
         * Stored in an INTEGER column as milliseconds. Example of the shared ordering: ordinal 2,
         * bind parameter 3, cursor column offset+2.
         */
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Open = new Property(3, Double.class, "open", false, "OPEN");
        public final static Property Max = new Property(4, Double.class, "max", false, "MAX");
        public final static Property Min = new Property(5, Double.class, "min", false, "MIN");
        public final static Property Close = new Property(6, Double.class, "close", false, "CLOSE");
        public final static Property Volume = new Property(7, Double.class, "volume", false, "VOLUME");
    };


    public CDGrafHistObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDGrafHistObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS and leaves an
        // existing table alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CDGRAF_HIST_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'INSTR_ID' INTEGER," + // 1: instrId
                "'DATE' INTEGER," + // 2: date
                "'OPEN' REAL," + // 3: open
                "'MAX' REAL," + // 4: max
                "'MIN' REAL," + // 5: min
                "'CLOSE' REAL," + // 6: close
                "'VOLUME' REAL);"); // 7: volume
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDGRAF_HIST_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDGrafHistObject entity) {
        // Earlier bindings are cleared so that each null field skipped below is written as NULL,
        // not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving a null id unbound lets SQLite choose the rowid on insert; updateKeyAfterInsert
        // then copies it into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long instrId = entity.getInstrId();
        if (instrId != null) {
            stmt.bindLong(2, instrId);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }
 
        Double open = entity.getOpen();
        if (open != null) {
            stmt.bindDouble(4, open);
        }
 
        Double max = entity.getMax();
        if (max != null) {
            stmt.bindDouble(5, max);
        }
 
        Double min = entity.getMin();
        if (min != null) {
            stmt.bindDouble(6, min);
        }
 
        Double close = entity.getClose();
        if (close != null) {
            stmt.bindDouble(7, close);
        }
 
        Double volume = entity.getVolume();
        if (volume != null) {
            stmt.bindDouble(8, volume);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, and the key is at
        // offset+0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDGrafHistObject readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, so a NULL price or date comes back as null
        // rather than as a number.
        CDGrafHistObject entity = new CDGrafHistObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // instrId
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // open
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // max
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // min
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // close
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7) // volume
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDGrafHistObject entity, int offset) {
        // Refills an existing instance from the row at offset, overwriting all eight fields
        // including id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInstrId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setOpen(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setMax(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setMin(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setClose(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setVolume(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDGrafHistObject entity, long rowId) {
        // Stores the rowid SQLite assigned on insert, so later updates and deletes address this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDGrafHistObject entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // true marks the entity as changeable in place, which updateKeyAfterInsert and the
        // in-place readEntity depend on.
        return true;
    }
    
}
