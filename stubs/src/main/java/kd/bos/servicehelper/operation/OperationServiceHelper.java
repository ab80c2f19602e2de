/* Stand-in of the host platform (kd.bos): runs an operation through kd.bos.host.Operations. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    /** Rows are DynamicObjects or primary keys of stored rows. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
                                                 OperateOption option) {
        return Operations.executeByPks(entityNumber, operationKey, dataEntities, option);
    }
}
