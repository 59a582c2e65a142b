/*
 * Holds one process-wide Vibrator obtained by initVibrator and forwards start and stop to it;
 * until initVibrator succeeds, every call returns without effect.
 */
package cn.galrovex.basic.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * 手机振动
 */

public class VibratorUtil {
    private static Vibrator vibrator;

    public static void initVibrator(Context context) {
        try {
            vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            LogAgent.info("VibratorUtil:", "Vibrator init success");
        }catch (Exception e) {
            LogAgent.error("VibratorUtil:", "init fail" + e.getMessage());
        }
    }

    public static void start(long milliseconds) {
        if (vibrator == null) return;
        vibrator.vibrate(milliseconds);
    }
    public static void start(long[] pattern, int repeat) {
        if (vibrator == null) return;
        if (vibrator.hasVibrator()) {
            // Any running vibration is cancelled first; repeat is the pattern index to loop from,
            // or -1 to play the pattern once.
            vibrator.cancel();
        }
        vibrator.vibrate(pattern, repeat);
    }

    public static void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }


}
