/*
 * Reads two device identifiers: getDeviceId returns the system ANDROID_ID through the given
 * context, and getDeviceMac tries eth0 and then wlan0 and formats the first hardware address it
 * finds.
 */
package com.brivetor.vsaclient;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.net.SocketException;

// the device's identity as the portal knows it
public class IptvClientSystem {
    private Context context;

    IptvClientSystem(Context context) {
        this.context = context;
    }

    // the device id: Settings.Secure.ANDROID_ID
    String getDeviceId() {
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // the MAC address of eth0, else of wlan0, as AA:BB:CC:DD:EE:FF; "" when neither has one
    String getDeviceMac() {
        // A missing interface, a null address or a SocketException falls through to the next name,
        // but a zero-length address returns "" at once without trying wlan0.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                byte[] mac = networkInterface != null ? networkInterface.getHardwareAddress() : null;
                if (mac != null) {
                    StringBuilder address = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints a byte unsigned, so byte -86 gives "AA".
                        address.append(address.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return address.toString();
                }
            } catch (SocketException e) {
                // try the next interface
            }
        }
        return "";
    }
}
