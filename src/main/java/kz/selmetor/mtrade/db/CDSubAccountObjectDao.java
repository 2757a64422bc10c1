/*
 * Maps CDSubAccountObject entities to the SQLite table CDSUB_ACCOUNT_OBJECT through greenDAO's
 * AbstractDao. createTable and dropTable manage the schema, bindValues copies an entity into a
 * prepared statement, and readKey and the two readEntity methods rebuild key or entity from a
 * cursor row. Column order is the contract that ties these together: Properties ordinals 0–7, the
 * CREATE TABLE column order, the 1-based bind indexes (ordinal + 1) and the cursor positions
 * (offset + ordinal) must all agree. Nullable wrapper fields map to SQL NULL in both directions.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CDSUB_ACCOUNT_OBJECT".
*/
public class CDSubAccountObjectDao extends AbstractDao<CDSubAccountObject, Long> {

    /**
     * The SQL in createTable and dropTable repeats this name as a literal, so renaming the table
     * means changing all three places.
     */
    public static final String TABLENAME = "CDSUB_ACCOUNT_OBJECT";

    /**
     * Properties of entity CDSubAccountObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks the primary key, and its column is "_id"; each Property ordinal
         * equals that column's position in createTable and its cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Instrum = new Property(1, String.class, "instrum", false, "INSTRUM");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
        /**
         * The four position columns from here on and sellPlanPos are nullable Doubles stored as
         * REAL, at ordinals 3 to 7.
         */
        public final static Property InPos = new Property(3, Double.class, "inPos", false, "IN_POS");
        public final static Property CurrPos = new Property(4, Double.class, "currPos", false, "CURR_POS");
        public final static Property RestPos = new Property(5, Double.class, "restPos", false, "REST_POS");
        public final static Property BuyPlanPos = new Property(6, Double.class, "buyPlanPos", false, "BUY_PLAN_POS");
        public final static Property SellPlanPos = new Property(7, Double.class, "sellPlanPos", false, "SELL_PLAN_POS");
    };


    public CDSubAccountObjectDao(DaoConfig config) {
        super(config);
    }
    
    public CDSubAccountObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement succeeds on an existing table; with false SQLite
        // raises an error if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id the SQLite rowid, so an insert with an unbound id
        // gets a generated value, which updateKeyAfterInsert then copies back.
        db.execSQL("CREATE TABLE " + constraint + "'CDSUB_ACCOUNT_OBJECT' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'INSTRUM' TEXT," + // 1: instrum
                "'CODE' TEXT," + // 2: code
                "'IN_POS' REAL," + // 3: inPos
                "'CURR_POS' REAL," + // 4: currPos
                "'REST_POS' REAL," + // 5: restPos
                "'BUY_PLAN_POS' REAL," + // 6: buyPlanPos
                "'SELL_PLAN_POS' REAL);"); // 7: sellPlanPos
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDSUB_ACCOUNT_OBJECT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDSubAccountObject entity) {
        // The statement is reused across entities and null fields are simply not bound, so without
        // clearing, a value from the previous entity would stay in that slot; a cleared slot is
        // written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, ordinal + 1; a null id leaves the slot NULL so SQLite
            // assigns the rowid on insert.
            stmt.bindLong(1, id);
        }
 
        String instrum = entity.getInstrum();
        if (instrum != null) {
            stmt.bindString(2, instrum);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }
 
        Double inPos = entity.getInPos();
        if (inPos != null) {
            // Example: inPos has ordinal 3, so it binds at index 4 and is read back from offset +
            // 3.
            stmt.bindDouble(4, inPos);
        }
 
        Double currPos = entity.getCurrPos();
        if (currPos != null) {
            stmt.bindDouble(5, currPos);
        }
 
        Double restPos = entity.getRestPos();
        if (restPos != null) {
            stmt.bindDouble(6, restPos);
        }
 
        Double buyPlanPos = entity.getBuyPlanPos();
        if (buyPlanPos != null) {
            stmt.bindDouble(7, buyPlanPos);
        }
 
        Double sellPlanPos = entity.getSellPlanPos();
        if (sellPlanPos != null) {
            stmt.bindDouble(8, sellPlanPos);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor; the isNull check returns
        // Java null for SQL NULL instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDSubAccountObject readEntity(Cursor cursor, int offset) {
        // Arguments are read in ordinal order and passed positionally, so they must stay in the
        // constructor's parameter order.
        CDSubAccountObject entity = new CDSubAccountObject(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // instrum
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // inPos
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // currPos
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // restPos
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // buyPlanPos
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7) // sellPlanPos
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDSubAccountObject entity, int offset) {
        // Fills an existing instance in place with the same column mapping, overwriting every
        // field, including setting null where the column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setInstrum(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setInPos(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setCurrPos(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setRestPos(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setBuyPlanPos(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setSellPlanPos(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDSubAccountObject entity, long rowId) {
        // The rowid SQLite produced for the insert becomes the entity's id, so later getKey calls
        // return it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDSubAccountObject entity) {
        // A null entity gives a null key rather than an exception.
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
