/*
 * Runs one deferred action chosen by kind, casting target to match. Kind 1 sends a test magic
 * packet for a MAC string and logs the outcome; any other kind refreshes the UI.
 */
package com.brarovan.wol;

public final class ActionRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public ActionRunnable(Object object, int kind) {
        this.kind = kind;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.refreshUi();
                return;
            }
            case 1: {
                String macInput = (String) target;
                String error = MagicPacketSender.sendMagicPacket(macInput);
                AppLog.addLog(error == null ? "테스트 WOL 전송 " + macInput : "테스트 WOL 실패: " + error);
                return;
            }
            // Kind 0 leaves the switch and reaches the refresh through an ActivityHolder below,
            // unlike the default, which expects a MainActivity directly.
            case 0: 
        }
        ActivityHolder activityHolder = (ActivityHolder) target;
        activityHolder.activity.refreshUi();
    }
}
