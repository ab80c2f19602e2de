/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the data mutex (edit locks per entity, id and user, rows of bdtaxr_mutex in the in-memory store). */
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MutexServiceImpl {
    private static final String ENTITY = "bdtaxr_mutex";
    private Map<String, String> info;

    /** Keys dataObjId, entityKey, operationKey, groupId. */
    public void setMutexLockInfo(Map<String, String> info) {
        this.info = info;
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public boolean setMutexLock() {
        synchronized (MutexServiceImpl.class) {
            long userId = RequestContext.get().getCurrUserId();
            for (DynamicObject lock : locks(info.get("dataObjId"), info.get("operationKey"))) {
                if (Conv.eq(lock.getString("entitykey"), info.get("entityKey"))) {
                    return Conv.eq(lock.getLong("user.id"), userId);
                }
            }
            DynamicObject lock = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            lock.set("objectid", info.get("dataObjId"));
            lock.set("entitykey", info.get("entityKey"));
            lock.set("operationkey", info.get("operationKey"));
            lock.set("groupid", info.get("groupId"));
            lock.set("user", userId);
            lock.set("createtime", new Date());
            Store.save(lock);
            return true;
        }
    }

    /** Releases the user's locks on the object for the operation. */
    public static void releaseMutexLock(String objectId, String operationKey, long userId) {
        synchronized (MutexServiceImpl.class) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject lock : locks(objectId, operationKey)) {
                if (lock.getLong("user.id") == userId) {
                    ids.add(lock.getPkValue());
                }
            }
            Store.delete(ENTITY, ids);
        }
    }

    /** The first lock row matching the filter (fields objectid, entitykey, operationkey, groupid, user), or null. */
    public static DynamicObject getMutexData(QFilter filter) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,objectid,entitykey,operationkey,groupid,user", new QFilter[]{filter});
    }

    private static List<DynamicObject> locks(String objectId, String operationKey) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject lock : Store.rows(ENTITY)) {
            if (Conv.eq(lock.getString("objectid"), objectId) && Conv.eq(lock.getString("operationkey"), operationKey)) {
                out.add(lock);
            }
        }
        return out;
    }
}
