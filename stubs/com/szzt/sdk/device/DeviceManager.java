/*
 * Stand-in for the SZZT POS terminal SDK's com.szzt.sdk.device.DeviceManager: connects to the
 * terminal's device service (here: the emulated devices of this package) and hands out its devices
 * by type: 2 a printer.Printer, 3 a card.SmartCardReader.
 */
package com.szzt.sdk.device;

import android.content.Context;
import android.os.Handler;

import com.szzt.sdk.device.card.SmartCardReader;
import com.szzt.sdk.device.printer.Printer;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {

    public interface DeviceManagerListener {
        // event 0: service connected, 1: service disconnected
        int serviceEventNotify(int event);

        int deviceEventNotify(Device device, int event);
    }

    private final Context context;
    private final Device system = new Device(0);
    private final Device[] devices = { system, new Printer(), new SmartCardReader() };

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static DeviceManager createInstance(Context context) {
        return new DeviceManager(context);
    }

    // The service connects asynchronously: the listener hears event 0 on the main thread.
    public int start(final DeviceManagerListener listener) {
        // No service is bound in this stub, so event 0 always comes, start always returns 0, and
        // neither event 1 nor deviceEventNotify is ever sent.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.serviceEventNotify(0);
            }
        });
        return 0;
    }

    public Device[] getDeviceByType(int type) {
        List<Device> found = new ArrayList<>();
        for (Device d : devices) {
            if (d.type == type) {
                found.add(d);
            }
        }
        return found.toArray(new Device[0]);
    }

    public Device getSystemManager() {
        return system;
    }
}
