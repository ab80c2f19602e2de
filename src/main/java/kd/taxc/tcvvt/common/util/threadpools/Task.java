/*
 * getValue runs once on the caller's thread. executor may then run concurrently, once per batch.
 */
package kd.taxc.tcvvt.common.util.threadpools;

import java.util.List;

/**
 * 线程池任务：getValue 拆分批次，executor 处理一个批次
 */
public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract T executor(T batch);
}
