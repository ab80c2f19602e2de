/*
 * Saves a list of data objects in batches of 500 straight through the save service. It is built as
 * a Task so that ThreadPoolsService can run the batches on its pool.
 */
package kd.taxc.tcvvt.common.util.engine;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.util.threadpools.Task;

/**
 * 分批保存数据（直接保存，不走保存操作）
 */
public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private static final int BATCH_SIZE = 500;

    private final List<DynamicObject> dataList;

    public PartitionSaveTask(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        // Lists.partition returns consecutive views of dataList, so 1001 rows give batches of 500,
        // 500 and 1. The list must not change while the batches run.
        return Lists.partition(dataList, BATCH_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> batch) {
        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        return batch;
    }
}
