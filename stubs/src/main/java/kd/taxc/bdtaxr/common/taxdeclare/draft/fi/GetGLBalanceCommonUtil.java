/* Replacement of the base tax library (kd.taxc.bdtaxr): general-ledger accounts of an org (bd_accountview) for rule filters. */
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class GetGLBalanceCommonUtil {
    /** Account number -> account, of the accounts the org created. */
    public static Map<String, BdAccountVO> create(Long orgId) {
        Map<String, BdAccountVO> accounts = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,number,name",
                new QFilter[]{new QFilter("createorg", "=", orgId)}, "number")) {
            accounts.put(row.getString("number"), new BdAccountVO(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return accounts;
    }

    /** The in-memory gl_* rows reference their accounts directly, so account conditions stand as given. */
    public static QFilter parseQFilter(Long orgId, String entityName, QFilter filter, Map<String, BdAccountVO> accounts) {
        return filter;
    }
}
