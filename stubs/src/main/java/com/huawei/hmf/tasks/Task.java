// Stand-in for Huawei HMS's com.huawei.hmf.tasks.Task, which no registry serves; only what this project's code uses.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
}
