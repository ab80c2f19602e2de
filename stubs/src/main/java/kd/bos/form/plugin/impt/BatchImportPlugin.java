/* Stand-in of the host platform (kd.bos): base of batch import plug-ins. Plain, in memory, only what the module calls. */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public class BatchImportPlugin {
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Host machinery: calls beforeSave. */
    public void runBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
