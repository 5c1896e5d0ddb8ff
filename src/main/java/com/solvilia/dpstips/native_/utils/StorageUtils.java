package com.solvilia.dpstips.native_.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.signal.Signal;
import com.solvilia.dpstips.native_.signal.SignalFactory;
import com.google.common.base.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The places content can be stored: the app's primary external files directory ("internal",
 * volume id {@link #INTERNAL_VOLUME_ID}) and the app directories on removable volumes, which are
 * known by the random id in their .volumeid file. The selected place and its capacity are kept in
 * preferences; the capacity lets a selected card be listed while it is removed. The storage changed
 * signal fires when a volume is mounted or unmounted and when the selection changes.
 */
@Singleton
public class StorageUtils {

    public static final String INTERNAL_VOLUME_ID = "internal";

    private static final String PREFERENCES_NAME = "StoragePrefs";
    private static final String KEY_SELECTED_VOLUME_ID = "selectedLocationVolumeId";
    private static final String KEY_SELECTED_CAPACITY = "selectedLocationCapacity";

    private final StorageLocationFactory _storageLocationFactory;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    /**
     * Held for the life of this singleton; it is registered on the application context.
     */
    private final BroadcastReceiver _mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DpsLog.i(DpsLogCategory.UTILS, "Storage changed: %s %s", intent.getAction(), intent.getData());
            _storageChangedSignal.dispatch(null);
        }
    };

    @Inject
    public StorageUtils(StorageLocationFactory storageLocationFactory, SharedPreferencesFactory sharedPreferencesFactory,
                        SignalFactory signalFactory) {
        _storageLocationFactory = storageLocationFactory;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _storageChangedSignal = signalFactory.createSignal();
        registerMediaReceiver();
    }

    /**
     * The location with the given volume id. The selected volume while it is absent is returned as
     * a location without a file (its stored capacity, not writable), so callers see it as
     * unavailable; any other absent volume gives null. Null means the selected location.
     */
    public StorageLocation getLocation(String volumeId) {
        if (volumeId == null) {
            volumeId = getSelectedLocationVolumeId();
        }
        if (INTERNAL_VOLUME_ID.equals(volumeId)) {
            return getInternalLocation();
        }
        for (File dir : getExternalStorageDirs()) {
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null && volumeId.equals(location.getVolumeId())) {
                    return location;
                }
            }
        }
        if (volumeId.equals(getSelectedLocationVolumeId())) {
            Long capacity = getSelectedLocationCapacity();
            return _storageLocationFactory.createStorageLocation(volumeId, capacity == null ? 0 : capacity);
        }
        return null;
    }

    /**
     * Internal first, then every present volume that can hold content, then the selected volume
     * while it is absent (built from its stored capacity, so it cannot be written). Does disk I/O,
     * so call it off the UI thread.
     */
    public List<StorageLocation> getLocations() {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        StorageLocation internal = getInternalLocation();
        if (internal != null) {
            locations.add(internal);
        }
        for (File dir : getExternalStorageDirs()) {
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null) {
                    locations.add(location);
                }
            }
        }

        String selectedVolumeId = getSelectedLocationVolumeId();
        if (!INTERNAL_VOLUME_ID.equals(selectedVolumeId)) {
            boolean present = false;
            for (StorageLocation location : locations) {
                if (Objects.equal(selectedVolumeId, location.getVolumeId())) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                Long capacity = getSelectedLocationCapacity();
                locations.add(_storageLocationFactory.createStorageLocation(selectedVolumeId,
                        capacity == null ? 0 : capacity));
            }
        }
        return locations;
    }

    /**
     * The app directories on secondary volumes, as a new mutable list. An entry is null while its
     * volume is not mounted.
     */
    public List<File> getExternalStorageDirs() {
        List<File> dirs = new ArrayList<File>();
        File[] all = MainApplication.getAppContext().getExternalFilesDirs(null);
        if (all != null) {
            for (int i = 1; i < all.length; i++) {
                dirs.add(all[i]);
            }
        }
        return dirs;
    }

    /**
     * The selected volume id; {@link #INTERNAL_VOLUME_ID} when internal is selected or nothing
     * was ever selected.
     */
    public String getSelectedLocationVolumeId() {
        String volumeId = getPreferences().getString(KEY_SELECTED_VOLUME_ID, null);
        return volumeId == null ? INTERNAL_VOLUME_ID : volumeId;
    }

    /**
     * @param volumeId the volume to store new content on; null selects internal
     */
    public void setSelectedLocationVolumeId(String volumeId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (volumeId == null || INTERNAL_VOLUME_ID.equals(volumeId)) {
            editor.remove(KEY_SELECTED_VOLUME_ID);
        } else {
            editor.putString(KEY_SELECTED_VOLUME_ID, volumeId);
        }
        editor.apply();
        _storageChangedSignal.dispatch(null);
    }

    /**
     * @param totalBytes the selected volume's capacity; null for internal
     */
    public void setSelectedLocationCapacity(Long totalBytes) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (totalBytes == null) {
            editor.remove(KEY_SELECTED_CAPACITY);
        } else {
            editor.putLong(KEY_SELECTED_CAPACITY, totalBytes);
        }
        editor.apply();
    }

    public Signal<Void> getStorageChangedSignal() {
        return _storageChangedSignal;
    }

    private Long getSelectedLocationCapacity() {
        SharedPreferences preferences = getPreferences();
        return preferences.contains(KEY_SELECTED_CAPACITY) ? preferences.getLong(KEY_SELECTED_CAPACITY, 0) : null;
    }

    /**
     * Null while the primary external storage is not available.
     */
    private StorageLocation getInternalLocation() {
        File dir = MainApplication.getAppContext().getExternalFilesDir(null);
        return dir == null ? null : _storageLocationFactory.createStorageLocation(dir);
    }

    private SharedPreferences getPreferences() {
        return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void registerMediaReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        Context context = MainApplication.getAppContext();
        // Media broadcasts come from the system, so the receiver is exported where a flag is
        // required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(_mediaReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(_mediaReceiver, filter);
        }
    }
}
