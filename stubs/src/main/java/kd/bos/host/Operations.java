/* Stand-in of the host platform (kd.bos): runs an operation with its registered operation plug-ins. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class Operations {
    private Operations() {
    }

    /** The operation type registered for the entity and key; "donothing" when none. */
    public static String type(String entity, String opKey) {
        Map<String, Object> op = Meta.operation(entity, opKey);
        return op == null || op.get("type") == null ? "donothing" : String.valueOf(op.get("type"));
    }

    /** The source object of the form's operation events: Donothing, Save, or a FormOperate of the type. */
    public static FormOperate source(String entity, String opKey) {
        String type = type(entity, opKey);
        if ("donothing".equals(type)) {
            return new Donothing(opKey);
        }
        return "save".equals(type) ? new Save(opKey) : new FormOperate(type, opKey);
    }

    /** Runs the operation on the rows: plug-in events, validators, the write. */
    public static OperationResult execute(String entity, String opKey, DynamicObject[] rows, OperateOption option) {
        String type = type(entity, opKey);
        OperationResult result = new OperationResult();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object name : metaList(Meta.operation(entity, opKey), "plugins")) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newPlugin("operation", name);
            p.setContext(entityType, result);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.setDataEntities(extended);
            v.validate();
            v.getErrors().forEach(result::addErrorInfo);
        }
        for (DynamicObject row : "delete".equals(type) ? rows : new DynamicObject[0]) {
            String by = Store.referrer(entity, row.getPkValue(), pks(rows));
            if (by != null) {
                result.addErrorInfo(new ValidationErrorInfo("", "reference", row.getPkValue(), 0, "", "",
                        "The row " + row.getPkValue() + " is referenced by " + by + " and cannot be deleted.", ErrorLevel.Error));
            }
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, rows);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(begin);
        }
        DynamicObject[] done = begin.getDataEntities();
        write(type, entity, done);
        for (DynamicObject row : done) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, done);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(end);
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, done);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** Runs the operation on stored rows given by primary key (rows not found are skipped). */
    public static OperationResult executeByPks(String entity, String opKey, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = pk instanceof DynamicObject ? (DynamicObject) pk : Store.get(entity, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return execute(entity, opKey, rows.toArray(new DynamicObject[0]), option);
    }

    private static void write(String type, String entity, DynamicObject[] rows) {
        String field = "billstatus";
        String status = null;
        switch (type) {
            case "save":
                break;
            case "delete":
                Store.delete(entity, pks(rows));
                return;
            case "submit":
            case "unaudit":
                status = "B";
                break;
            case "unsubmit":
                status = "A";
                break;
            case "audit":
                status = "C";
                break;
            case "enable":
                field = "enable";
                status = "1";
                break;
            default:
                return;
        }
        for (DynamicObject row : rows) {
            if (status != null) {
                row.set(field, status);
            }
            Store.save(row);
        }
    }

    private static List<Object> pks(DynamicObject[] rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    /** The list under the key of a metadata map (plug-in class names, filter fields); empty when there is none. */
    static List<?> metaList(Map<String, Object> meta, String key) {
        Object v = meta == null ? null : meta.get(key);
        return v instanceof List ? (List<?>) v : Collections.emptyList();
    }

    /** A new instance of a plug-in class named in the metadata; kind (form, operation, import) names it in the error. */
    static Object newPlugin(String kind, Object className) {
        try {
            return Class.forName(String.valueOf(className)).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(kind + " plug-in " + className + ": " + e, e);
        }
    }
}
