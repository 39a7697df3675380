/*
 * Sends a magic packet for one MAC and logs the outcome along with the host. The service's status
 * text is updated only on success.
 */
package com.brarovan.wol;

public final class WolSendTask implements Runnable {
    public final WolService service;
    public final String mac;
    public final String host;

    public WolSendTask(WolService service, String mac, String host) {
        this.service = service;
        this.mac = mac;
        this.host = host;
    }

    @Override
    public final void run() {
        String error = MagicPacketSender.sendMagicPacket(mac);
        if (error == null) {
            AppLog.addLog("WOL 전송 " + mac + " (host " + host + ")");
            service.updateStatus("마지막 전송: " + mac);
        } else {
            AppLog.addLog("WOL 실패 " + mac + ": " + error);
        }
    }
}
