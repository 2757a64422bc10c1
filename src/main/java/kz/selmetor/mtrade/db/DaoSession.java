/*
 * Builds one greenDAO session over the given SQLiteDatabase and holds eight DAOs, one for each
 * entity class, which it hands out through getters. The constructor copies each DAO's config from
 * the shared map and gives the copy an identity scope of the requested type. It then creates each
 * DAO with its copy and this session, and registers each DAO under its entity class so that the
 * base session's entity-level calls can find it. clear() empties the eight identity scopes.
 */
package kz.selmetor.mtrade.db;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
*/
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the shared configs; each one owns the identity scope that
     * clear() empties.
     */
    private final DaoConfig cDArcDealObjectDaoConfig;
    private final DaoConfig cDInstrObjectDaoConfig;
    private final DaoConfig cDTSMessageObjectDaoConfig;
    private final DaoConfig cDQuoteObjectDaoConfig;
    private final DaoConfig cDDealObjectDaoConfig;
    private final DaoConfig cDTransitObjectDaoConfig;
    private final DaoConfig cDSubAccountObjectDaoConfig;
    private final DaoConfig cDGrafHistObjectDaoConfig;

    /**
     * Each DAO is created once in the constructor and returned unchanged by its getter.
     */
    private final CDArcDealObjectDao cDArcDealObjectDao;
    private final CDInstrObjectDao cDInstrObjectDao;
    private final CDTSMessageObjectDao cDTSMessageObjectDao;
    private final CDQuoteObjectDao cDQuoteObjectDao;
    private final CDDealObjectDao cDDealObjectDao;
    private final CDTransitObjectDao cDTransitObjectDao;
    private final CDSubAccountObjectDao cDSubAccountObjectDao;
    private final CDGrafHistObjectDao cDGrafHistObjectDao;

    /**
     * daoConfigMap must hold an entry for every one of the eight DAO classes. A missing entry
     * makes get() return null, and the clone() call then throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope attaches the scope to this session's copy and leaves
        // the map's entry untouched.
        cDArcDealObjectDaoConfig = daoConfigMap.get(CDArcDealObjectDao.class).clone();
        cDArcDealObjectDaoConfig.initIdentityScope(type);

        cDInstrObjectDaoConfig = daoConfigMap.get(CDInstrObjectDao.class).clone();
        cDInstrObjectDaoConfig.initIdentityScope(type);

        cDTSMessageObjectDaoConfig = daoConfigMap.get(CDTSMessageObjectDao.class).clone();
        cDTSMessageObjectDaoConfig.initIdentityScope(type);

        cDQuoteObjectDaoConfig = daoConfigMap.get(CDQuoteObjectDao.class).clone();
        cDQuoteObjectDaoConfig.initIdentityScope(type);

        cDDealObjectDaoConfig = daoConfigMap.get(CDDealObjectDao.class).clone();
        cDDealObjectDaoConfig.initIdentityScope(type);

        cDTransitObjectDaoConfig = daoConfigMap.get(CDTransitObjectDao.class).clone();
        cDTransitObjectDaoConfig.initIdentityScope(type);

        cDSubAccountObjectDaoConfig = daoConfigMap.get(CDSubAccountObjectDao.class).clone();
        cDSubAccountObjectDaoConfig.initIdentityScope(type);

        cDGrafHistObjectDaoConfig = daoConfigMap.get(CDGrafHistObjectDao.class).clone();
        cDGrafHistObjectDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its scope, and each DAO is bound to this
        // session.
        cDArcDealObjectDao = new CDArcDealObjectDao(cDArcDealObjectDaoConfig, this);
        cDInstrObjectDao = new CDInstrObjectDao(cDInstrObjectDaoConfig, this);
        cDTSMessageObjectDao = new CDTSMessageObjectDao(cDTSMessageObjectDaoConfig, this);
        cDQuoteObjectDao = new CDQuoteObjectDao(cDQuoteObjectDaoConfig, this);
        cDDealObjectDao = new CDDealObjectDao(cDDealObjectDaoConfig, this);
        cDTransitObjectDao = new CDTransitObjectDao(cDTransitObjectDaoConfig, this);
        cDSubAccountObjectDao = new CDSubAccountObjectDao(cDSubAccountObjectDaoConfig, this);
        cDGrafHistObjectDao = new CDGrafHistObjectDao(cDGrafHistObjectDaoConfig, this);

        // Registering by entity class lets AbstractDaoSession methods that take an entity, such as
        // insert or delete, pick the matching DAO.
        registerDao(CDArcDealObject.class, cDArcDealObjectDao);
        registerDao(CDInstrObject.class, cDInstrObjectDao);
        registerDao(CDTSMessageObject.class, cDTSMessageObjectDao);
        registerDao(CDQuoteObject.class, cDQuoteObjectDao);
        registerDao(CDDealObject.class, cDDealObjectDao);
        registerDao(CDTransitObject.class, cDTransitObjectDao);
        registerDao(CDSubAccountObject.class, cDSubAccountObjectDao);
        registerDao(CDGrafHistObject.class, cDGrafHistObjectDao);
    }
    
    /**
     * Only the in-memory identity caches are dropped; no database rows change. Entities loaded
     * earlier are fetched again on their next load.
     */
    public void clear() {
        cDArcDealObjectDaoConfig.getIdentityScope().clear();
        cDInstrObjectDaoConfig.getIdentityScope().clear();
        cDTSMessageObjectDaoConfig.getIdentityScope().clear();
        cDQuoteObjectDaoConfig.getIdentityScope().clear();
        cDDealObjectDaoConfig.getIdentityScope().clear();
        cDTransitObjectDaoConfig.getIdentityScope().clear();
        cDSubAccountObjectDaoConfig.getIdentityScope().clear();
        cDGrafHistObjectDaoConfig.getIdentityScope().clear();
    }

    public CDArcDealObjectDao getCDArcDealObjectDao() {
        return cDArcDealObjectDao;
    }

    public CDInstrObjectDao getCDInstrObjectDao() {
        return cDInstrObjectDao;
    }

    public CDTSMessageObjectDao getCDTSMessageObjectDao() {
        return cDTSMessageObjectDao;
    }

    public CDQuoteObjectDao getCDQuoteObjectDao() {
        return cDQuoteObjectDao;
    }

    public CDDealObjectDao getCDDealObjectDao() {
        return cDDealObjectDao;
    }

    public CDTransitObjectDao getCDTransitObjectDao() {
        return cDTransitObjectDao;
    }

    public CDSubAccountObjectDao getCDSubAccountObjectDao() {
        return cDSubAccountObjectDao;
    }

    public CDGrafHistObjectDao getCDGrafHistObjectDao() {
        return cDGrafHistObjectDao;
    }

}
