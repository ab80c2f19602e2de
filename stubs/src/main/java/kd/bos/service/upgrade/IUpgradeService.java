/* Stand-in of the host platform (kd.bos): a data-upgrade service. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFile);
}
