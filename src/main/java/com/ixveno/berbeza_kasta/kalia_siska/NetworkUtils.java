/*
 * Reports whether the device has an active network by scanning all network interfaces, using only
 * java.net. Because it needs no Context, a test can replace it with a shadow.
 */
package com.ixveno.berbeza_kasta.kalia_siska;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks that need no Context.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether some network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            // The first interface that is up and not loopback ends the scan with true. This does
            // not check whether any remote host can be reached.
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException from the interface lookup is printed and treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
