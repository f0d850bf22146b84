/*
 * Builds the request proxy, the music manager and the device request once, from the uuid. start
 * registers the device and then fetches its record, running both requests on the io scheduler. The
 * record comes back on the main thread, where it is kept and passed to the music manager with its
 * priority background music.
 */
package com.melrizo.player;

import android.content.Context;
import android.util.Log;

import api.ApiClient;

import app.backgroundmusic.BackgroundMusicManager;
import app.backgroundmusic.MusicSchedulers;

import com.melrizo.player.data.RequestProxy;
import com.melrizo.player.data.remote.RestDataDomain;
import com.melrizo.player.vo.Device;
import com.melrizo.player.vo.DeviceRequest;

import data.LocalRepository;

/**
 * Registers the device, fetches its record and hands it to the background music manager.
 */
public class DeviceManager {
    private final RequestProxy requestProxy;
    private final BackgroundMusicManager backgroundMusicManager;
    private final DeviceRequest deviceRequest;
    private Device device;

    public DeviceManager(Context context, String uuid) {
        this.requestProxy = new RequestProxy(context, new RestDataDomain(), new ApiClient());
        this.backgroundMusicManager = new BackgroundMusicManager(context, new LocalRepository(context));
        this.deviceRequest = new DeviceRequest(uuid);
    }

    public void start() {
        String uuid = deviceRequest.UUID;
        // The fetch subscribes only after registerDevice emits, so registration always comes
        // first; a failure at either step is only logged, and device stays as it was.
        requestProxy.registerDevice(uuid, false)
                .flatMap(registered -> requestProxy.fetchDeviceRest(uuid))
                .subscribeOn(MusicSchedulers.io())
                .observeOn(MusicSchedulers.main())
                .subscribe(d -> onDevice((Device) d), e -> Log.e("DeviceManager", "Device start failed", (Throwable) e));
    }

    private void onDevice(Device device) {
        this.device = device;
        backgroundMusicManager.updateDevice(device, device.priorityBackgroundMusic());
    }

    public DeviceRequest getDeviceRequest() {
        return deviceRequest;
    }

    /**
     * Null until a start has fetched a record.
     */
    public Device getDevice() {
        return device;
    }
}
