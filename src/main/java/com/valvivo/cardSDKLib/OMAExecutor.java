/*
 * Runs each task at once on the thread that calls execute, with no queue.
 */
package com.valvivo.cardSDKLib;

import java.util.concurrent.Executor;

/**
 * SEService 回调所用的执行器：在回调线程上直接执行
 */
public class OMAExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
