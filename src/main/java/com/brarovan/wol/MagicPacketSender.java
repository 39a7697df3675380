/*
 * Builds a magic packet for a MAC address and broadcasts it over UDP, returning null on success or
 * an error message. Targets are the global broadcast address plus the broadcast address of each
 * up, non-loopback IPv4 interface. Each target gets the packet on ports 9 and 7, in three rounds.
 */
package com.brarovan.wol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashSet;

public abstract class MagicPacketSender {

    public static String sendMagicPacket(String mac) {
        byte[] macBytes;

        // Give me an MAC address, I will give you magic packet bytes.
        if (mac != null && mac.replaceAll("[:\\-.\\s]", "").matches("[0-9a-fA-F]{12}")) {
            macBytes = new byte[6];
            for (int i = 0; i < 6; ++i) {
                // With separators stripped, byte i comes from hex digits 2i and 2i+1; for
                // AA-BB-CC-DD-EE-FF, i = 1 parses BB.
                macBytes[i] = (byte)Integer.parseInt(mac.replaceAll("[:\\-.\\s]", "").substring(i * 2, i * 2 + 2), 16);
            }
        } else {
            macBytes = null;
        }

        // 매직 패킷 생성.

        byte[] packet;
        if (macBytes == null) {
            return "잘못된 MAC 주소";
        }
        // 102 bytes: six 0xFF bytes, then the six-byte MAC repeated 16 times, 6 + 16 × 6 = 102.
        packet = new byte[102];
        for (int i = 0; i < 6; ++i) {
            packet[i] = -1;
        }
        for (int i = 0; i < 16; ++i) {
            System.arraycopy(macBytes, 0, packet, 6 + i * 6, 6);
        }

        // 전송 Address 준비

        LinkedHashSet<InetAddress> targets = new LinkedHashSet<InetAddress>();
        try {
            targets.add(InetAddress.getByName("255.255.255.255"));
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (!(address.getAddress() instanceof Inet4Address) || address.getBroadcast() == null) continue;
                    targets.add(address.getBroadcast());
                }
            }
        }
        catch (Exception exception) {
        }

        // 패킷 전송.

        try {
            // Counts only sends that did not throw, so one success across 3 rounds × targets × 2
            // ports is enough to return null.
            int sent = 0;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                for (int repeat = 0; repeat < 3; ++repeat) {
                    for (InetAddress target : targets) {
                        for (int port : new int[]{9, 7}) {
                            try {
                                socket.send(new DatagramPacket(packet, packet.length, target, port));
                                ++sent;
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                    Thread.sleep(100L);
                }
            }
            return sent > 0 ? null : "보낼 수 있는 네트워크가 없습니다 (Wi-Fi 연결 확인)";
        } catch (Exception exception) {
            return "전송 실패: " + exception.getMessage();
        }
    }
}
