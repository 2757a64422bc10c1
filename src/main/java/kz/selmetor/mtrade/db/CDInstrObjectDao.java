/*
 * Maps CDInstrObject entities to and from the CDINSTR_OBJECT SQLite table through the greenDAO
 * AbstractDao base class, keyed by a Long id. The Properties ordinals, the column order in
 * createTable, the 1-based bind indexes in bindValues and the cursor offsets in both readEntity
 * methods all describe the same thirty columns in the same order. A column that is added or moved
 * must therefore change all four together. On insert, bindValues fills the statement from the
 * entity's getters and updateKeyAfterInsert writes the row id back. On load, readKey and
 * readEntity read the same columns, starting at an offset the caller gives.
 */
package kz.selmetor.mtrade.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CDINSTR_OBJECT.
 */
public class CDInstrObjectDao extends AbstractDao<CDInstrObject, Long> {

    /**
     * The createTable and dropTable strings spell this name out literally, so renaming the table
     * means editing them too.
     */
    public static final String TABLENAME = "CDINSTR_OBJECT";

    /**
     * Properties of entity CDInstrObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, entity field name, primary-key flag and column
         * name. Ordinal N is column N in the table, cursor position offset+N, and bind index N+1
         * in bindValues. Only Id is flagged as primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Symbol = new Property(1, String.class, "symbol", false, "SYMBOL");
        public final static Property DescRu = new Property(2, String.class, "descRu", false, "DESC_RU");
        public final static Property DescEn = new Property(3, String.class, "descEn", false, "DESC_EN");
        public final static Property Nin = new Property(4, String.class, "nin", false, "NIN");
        public final static Property InstrType = new Property(5, String.class, "instrType", false, "INSTR_TYPE");
        /**
         * Price-like values such as last, bid and ask are Double and stored as REAL, while their
         * quantities are Long and stored as INTEGER.
         */
        public final static Property Last = new Property(6, Double.class, "last", false, "LAST");
        public final static Property LastQty = new Property(7, Long.class, "lastQty", false, "LAST_QTY");
        /**
         * LastPrc and LastDiff are Strings stored as TEXT, so they are saved and read back with no
         * numeric conversion.
         */
        public final static Property LastPrc = new Property(8, String.class, "lastPrc", false, "LAST_PRC");
        public final static Property LastDiff = new Property(9, String.class, "lastDiff", false, "LAST_DIFF");
        public final static Property Bid = new Property(10, Double.class, "bid", false, "BID");
        public final static Property BidQty = new Property(11, Long.class, "bidQty", false, "BID_QTY");
        public final static Property Ask = new Property(12, Double.class, "ask", false, "ASK");
        public final static Property AskQty = new Property(13, Long.class, "askQty", false, "ASK_QTY");
        public final static Property Min = new Property(14, Double.class, "min", false, "MIN");
        public final static Property MinQty = new Property(15, Long.class, "minQty", false, "MIN_QTY");
        public final static Property Max = new Property(16, Double.class, "max", false, "MAX");
        public final static Property MaxQty = new Property(17, Long.class, "maxQty", false, "MAX_QTY");
        public final static Property Open = new Property(18, Double.class, "open", false, "OPEN");
        public final static Property OpenQty = new Property(19, Long.class, "openQty", false, "OPEN_QTY");
        public final static Property DealsCount = new Property(20, Long.class, "dealsCount", false, "DEALS_COUNT");
        public final static Property TradeVolume = new Property(21, Double.class, "tradeVolume", false, "TRADE_VOLUME");
        public final static Property Avg = new Property(22, Double.class, "avg", false, "AVG");
        public final static Property LastTradeDate = new Property(23, String.class, "lastTradeDate", false, "LAST_TRADE_DATE");
        public final static Property TradeStatus = new Property(24, String.class, "tradeStatus", false, "TRADE_STATUS");
        public final static Property PriceStep = new Property(25, Double.class, "priceStep", false, "PRICE_STEP");
        public final static Property Nominal = new Property(26, Double.class, "nominal", false, "NOMINAL");
        public final static Property DecSize = new Property(27, Long.class, "decSize", false, "DEC_SIZE");
        public final static Property LotSize = new Property(28, Long.class, "lotSize", false, "LOT_SIZE");
        /**
         * TickSize holds the last ordinal, 29; a new property would take ordinal 30, cursor
         * position offset+30 and bind index 31.
         */
        public final static Property TickSize = new Property(29, Long.class, "tickSize", false, "TICK_SIZE");
    };


    /**
     * Builds the DAO from a DaoConfig alone, with no DaoSession attached.
     */
    public CDInstrObjectDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above, but also hands a DaoSession to the base class.
     */
    public CDInstrObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // on a database that already has the table does nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, an INTEGER PRIMARY KEY column such as _id is an alias of the row id, so an
        // insert with no id bound lets SQLite assign one. The trailing comments give each column's
        // ordinal, matching the Properties list.
        db.execSQL("CREATE TABLE " + constraint + "'CDINSTR_OBJECT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'SYMBOL' TEXT," + // 1: symbol
                "'DESC_RU' TEXT," + // 2: descRu
                "'DESC_EN' TEXT," + // 3: descEn
                "'NIN' TEXT," + // 4: nin
                "'INSTR_TYPE' TEXT," + // 5: instrType
                "'LAST' REAL," + // 6: last
                "'LAST_QTY' INTEGER," + // 7: lastQty
                "'LAST_PRC' TEXT," + // 8: lastPrc
                "'LAST_DIFF' TEXT," + // 9: lastDiff
                "'BID' REAL," + // 10: bid
                "'BID_QTY' INTEGER," + // 11: bidQty
                "'ASK' REAL," + // 12: ask
                "'ASK_QTY' INTEGER," + // 13: askQty
                "'MIN' REAL," + // 14: min
                "'MIN_QTY' INTEGER," + // 15: minQty
                "'MAX' REAL," + // 16: max
                "'MAX_QTY' INTEGER," + // 17: maxQty
                "'OPEN' REAL," + // 18: open
                "'OPEN_QTY' INTEGER," + // 19: openQty
                "'DEALS_COUNT' INTEGER," + // 20: dealsCount
                "'TRADE_VOLUME' REAL," + // 21: tradeVolume
                "'AVG' REAL," + // 22: avg
                "'LAST_TRADE_DATE' TEXT," + // 23: lastTradeDate
                "'TRADE_STATUS' TEXT," + // 24: tradeStatus
                "'PRICE_STEP' REAL," + // 25: priceStep
                "'NOMINAL' REAL," + // 26: nominal
                "'DEC_SIZE' INTEGER," + // 27: decSize
                "'LOT_SIZE' INTEGER," + // 28: lotSize
                "'TICK_SIZE' INTEGER);"); // 29: tickSize
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping an absent table is accepted silently; with false, SQLite
        // reports an error for the missing table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CDINSTR_OBJECT'";
        // Dropping the table discards every row stored in it.
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CDInstrObject entity) {
        // The statement may be reused between entities, so earlier bindings are cleared first.
        // Every null field below is then left unbound, which SQLite treats as NULL, instead of
        // keeping the previous entity's value.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, so each field goes to its Property ordinal plus one: id,
        // ordinal 0, goes to index 1, and tickSize, ordinal 29, goes to index 30.
        Long id = entity.getId();
        // A null id leaves _id unbound, so on insert SQLite picks the row id, which
        // updateKeyAfterInsert then copies into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String symbol = entity.getSymbol();
        if (symbol != null) {
            stmt.bindString(2, symbol);
        }
 
        String descRu = entity.getDescRu();
        if (descRu != null) {
            stmt.bindString(3, descRu);
        }
 
        String descEn = entity.getDescEn();
        if (descEn != null) {
            stmt.bindString(4, descEn);
        }
 
        String nin = entity.getNin();
        if (nin != null) {
            stmt.bindString(5, nin);
        }
 
        String instrType = entity.getInstrType();
        if (instrType != null) {
            stmt.bindString(6, instrType);
        }
 
        // Double fields go through bindDouble and Long fields through bindLong, matching the REAL
        // and INTEGER columns. The null check is needed because unboxing a null wrapper would
        // throw a NullPointerException.
        Double last = entity.getLast();
        if (last != null) {
            stmt.bindDouble(7, last);
        }
 
        Long lastQty = entity.getLastQty();
        if (lastQty != null) {
            stmt.bindLong(8, lastQty);
        }
 
        String lastPrc = entity.getLastPrc();
        if (lastPrc != null) {
            stmt.bindString(9, lastPrc);
        }
 
        String lastDiff = entity.getLastDiff();
        if (lastDiff != null) {
            stmt.bindString(10, lastDiff);
        }
 
        Double bid = entity.getBid();
        if (bid != null) {
            stmt.bindDouble(11, bid);
        }
 
        Long bidQty = entity.getBidQty();
        if (bidQty != null) {
            stmt.bindLong(12, bidQty);
        }
 
        Double ask = entity.getAsk();
        if (ask != null) {
            stmt.bindDouble(13, ask);
        }
 
        Long askQty = entity.getAskQty();
        if (askQty != null) {
            stmt.bindLong(14, askQty);
        }
 
        Double min = entity.getMin();
        if (min != null) {
            stmt.bindDouble(15, min);
        }
 
        Long minQty = entity.getMinQty();
        if (minQty != null) {
            stmt.bindLong(16, minQty);
        }
 
        Double max = entity.getMax();
        if (max != null) {
            stmt.bindDouble(17, max);
        }
 
        Long maxQty = entity.getMaxQty();
        if (maxQty != null) {
            stmt.bindLong(18, maxQty);
        }
 
        Double open = entity.getOpen();
        if (open != null) {
            stmt.bindDouble(19, open);
        }
 
        Long openQty = entity.getOpenQty();
        if (openQty != null) {
            stmt.bindLong(20, openQty);
        }
 
        Long dealsCount = entity.getDealsCount();
        if (dealsCount != null) {
            stmt.bindLong(21, dealsCount);
        }
 
        Double tradeVolume = entity.getTradeVolume();
        if (tradeVolume != null) {
            stmt.bindDouble(22, tradeVolume);
        }
 
        Double avg = entity.getAvg();
        if (avg != null) {
            stmt.bindDouble(23, avg);
        }
 
        String lastTradeDate = entity.getLastTradeDate();
        if (lastTradeDate != null) {
            stmt.bindString(24, lastTradeDate);
        }
 
        String tradeStatus = entity.getTradeStatus();
        if (tradeStatus != null) {
            stmt.bindString(25, tradeStatus);
        }
 
        Double priceStep = entity.getPriceStep();
        if (priceStep != null) {
            stmt.bindDouble(26, priceStep);
        }
 
        Double nominal = entity.getNominal();
        if (nominal != null) {
            stmt.bindDouble(27, nominal);
        }
 
        Long decSize = entity.getDecSize();
        if (decSize != null) {
            stmt.bindLong(28, decSize);
        }
 
        Long lotSize = entity.getLotSize();
        if (lotSize != null) {
            stmt.bindLong(29, lotSize);
        }
 
        // Index 30 is the last bind and equals the number of columns declared in createTable.
        Long tickSize = entity.getTickSize();
        if (tickSize != null) {
            stmt.bindLong(30, tickSize);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, at offset + 0; a NULL there is
        // returned as null rather than read through getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CDInstrObject readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the thirty columns starting at offset; for offset 5, id comes
        // from column 5 and tickSize from column 34. Each column is tested with isNull first, so
        // SQL NULL becomes a Java null rather than a value from getLong, getDouble or getString.
        // The order of the constructor arguments must match the column order.
        CDInstrObject entity = new CDInstrObject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // symbol
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // descRu
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // descEn
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nin
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // instrType
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // last
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // lastQty
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lastPrc
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // lastDiff
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // bid
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // bidQty
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // ask
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // askQty
            cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // min
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // minQty
            cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16), // max
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // maxQty
            cursor.isNull(offset + 18) ? null : cursor.getDouble(offset + 18), // open
            cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19), // openQty
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // dealsCount
            cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21), // tradeVolume
            cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22), // avg
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // lastTradeDate
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // tradeStatus
            cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25), // priceStep
            cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26), // nominal
            cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27), // decSize
            cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28), // lotSize
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29) // tickSize
        );
        // Returns a fresh object; the overload below overwrites an existing one in place instead.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CDInstrObject entity, int offset) {
        // Refreshes an existing entity with the same offsets and null handling as the constructor
        // path above. Every field is set, so a NULL column clears any value the entity held
        // before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSymbol(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescRu(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescEn(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNin(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setInstrType(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLast(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setLastQty(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setLastPrc(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLastDiff(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBid(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setBidQty(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setAsk(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setAskQty(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setMin(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
        entity.setMinQty(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setMax(cursor.isNull(offset + 16) ? null : cursor.getDouble(offset + 16));
        entity.setMaxQty(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setOpen(cursor.isNull(offset + 18) ? null : cursor.getDouble(offset + 18));
        entity.setOpenQty(cursor.isNull(offset + 19) ? null : cursor.getLong(offset + 19));
        entity.setDealsCount(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setTradeVolume(cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21));
        entity.setAvg(cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22));
        entity.setLastTradeDate(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setTradeStatus(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setPriceStep(cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25));
        entity.setNominal(cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26));
        entity.setDecSize(cursor.isNull(offset + 27) ? null : cursor.getLong(offset + 27));
        entity.setLotSize(cursor.isNull(offset + 28) ? null : cursor.getLong(offset + 28));
        // tickSize at offset + 29 is the last column read; a column added to the table needs a
        // matching setter call here and a constructor argument above.
        entity.setTickSize(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CDInstrObject entity, long rowId) {
        // Receives the row id of the inserted row and stores it in the entity, so getKey returns
        // it from then on.
        entity.setId(rowId);
        // The same row id is also returned as the key, autoboxed from long to Long.
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CDInstrObject entity) {
        // A null entity yields a null key instead of a NullPointerException; an entity whose id
        // was never set also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks entities of this DAO as updatable by the base class.
        return true;
    }
    
}
