package com.mivorio.dev27966.app202621;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** The device's state as the cache sync needs it. */
final class DeviceStatus {

    private DeviceStatus() {
    }

    /** Shared storage is mounted for reading and writing. */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (network.isUp() && !network.isLoopback())
                    return true;
        } catch (SocketException | NullPointerException e) {
            return false;
        }
        return false;
    }
}
