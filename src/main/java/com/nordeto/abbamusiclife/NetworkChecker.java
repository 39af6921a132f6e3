/*
 * Reports whether any network interface other than loopback is up, using only java.net, so no
 * Context is needed. An interface being up does not show that a server can be reached.
 */
package com.nordeto.abbamusiclife;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network is there, without a Context: some interface other than loopback is up.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, an unreadable list, or a device with only loopback up all give
            // false.
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces can't be read
        }
        return false;
    }
}
