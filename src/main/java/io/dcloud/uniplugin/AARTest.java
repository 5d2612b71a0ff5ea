/*
 * Detects which SIM slot is in use without blocking the caller: aarPrint creates a SuperSIM and
 * starts a worker that sleeps 1.5 seconds and posts a message. The handler then runs detection,
 * sets simType to "TF" or "NANO" and sets ConstantUtil.isHave.
 */
package io.dcloud.uniplugin;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jeremyliao.liveeventbus.utils.AppUtils;

import io.dcloud.uniplugin.comutil.ConstantUtil;

/**
 * 当前module的jar包中的调用类
 */
public class AARTest {
    private final static String TAG = "AARTest";
    SuperSIM ssim;
    String simType = "25256";

    public String aarPrint() {
        ssim = new SuperSIM(AppUtils.getApplicationContext());
        // 此处创建一个新的线程来执行具体耗时任务
        new Thread(new MyThread1()).start();
        // Returns simType as it stands now, before the delayed detection has run.
        return simType;
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates this object, so
     * handleMessage runs there and not on the worker thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 检测SIM设备并记录其插槽类型
                ssim.detectSimDev();
                if (ssim.useSimSocket == SuperSIM.SIM_TF) {
                    simType = "TF";
                    ConstantUtil.isHave = true;
                } else if (ssim.useSimSocket == SuperSIM.SIM_NANO) {
                    simType = "NANO";
                    ConstantUtil.isHave = true;
                }
                Log.v("1", Thread.currentThread().getName());
            }
        }
    };

    public class MyThread1 implements Runnable {
        public void run() {
            try {
                Log.v("2", Thread.currentThread().getName());
                Thread.sleep(1500);
                // 告诉主线程执行任务
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
