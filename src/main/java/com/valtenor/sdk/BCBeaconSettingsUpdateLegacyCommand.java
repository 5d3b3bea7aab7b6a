/*
 * Updates beacon settings by fetching the latest version record from the server and writing it to
 * the beacon in three control writes. prepareForConnection requests the version, and
 * versionCallback stores it, connects and arms loginCallback. Login then leads through
 * writeControlCallback (settings line), writeUuidCallback (proximity UUID), writeVersionCallback
 * (version byte) and finishCallback; each handler arms the next after issuing its write. After the
 * last acknowledgment the command disconnects and confirms the version with the server, and a
 * confirmation triggers a refresh whose completion finishes the command.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BCBeaconSettingsUpdateLegacyCommand extends BCBeaconCommand {
    /**
     * Set only in onDidGetLatestBeaconVersion; the write handlers return early while it is null.
     */
    private BCBeaconVersion beaconVersion;

    public BCBeaconSettingsUpdateLegacyCommand(BCBeaconInternal beacon, String commandIdentifier) {
        super(beacon, commandIdentifier);
        commandFlags = 5;
    }


    public void requestLatestVersion() {
        beacon.getLatestBeaconVersion(this.versionCallback);
    }

    @Override
    public void prepareForConnection() {
        // Connecting happens only from onDidGetLatestBeaconVersion, so no GATT work starts before
        // a version record exists.
        requestLatestVersion();
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);
    }

    BCBeaconCommand.ValueCallback loginCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BCBeaconSettingsUpdateLegacyCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(20, "Writing 0");
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "start to login...");
            loginWithIndicator(writeControlCallback);
        }
    };

    BCBeaconCommand.ValueCallback writeControlCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;

            // A null characteristic passes this check. A non-null one with any UUID other than
            // MILK_UUID is ignored, and this handler stays armed.
            if ((characteristic != null) && characteristic.getUuid().compareTo(MILK_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }

            if (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion == null) {
                return;
            }

            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(60, "Writing 1");
            // A missing major or minor value is written as 0.
            Integer major = (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getMajor() != null) ? BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getMajor() : 0;
            Integer minor = (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getMinor() != null) ? BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getMinor() : 0;

            byte actualPower;
            Integer power1meter = BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getMeasuredPowerAt1Meter();
            // The measured power comes from the version itself, then from its loudness, and
            // otherwise is -80. byteValue keeps the low 8 bits, so a value such as -59 is written
            // unchanged.
            if (power1meter == null) {
                actualPower = (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getBeaconLoudness() != null) ? (byte) BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getBeaconLoudness().getMeasuredPowerAt1Meter() : (byte)-80;
            } else {
                actualPower = power1meter.byteValue();
            }
            Integer privacyDurationMinutes = BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getPrivacyDuration();
            // When no privacy duration is set, 1440 minutes is written.
            int privacyDuration = (privacyDurationMinutes != null) ? privacyDurationMinutes : 1440;
            // Loudness, target speed and mode are dereferenced directly, so the version record
            // must carry all three at this point.
            BCBeaconSettingsUpdateLegacyCommand.this.writeSettingsData((byte)BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getBeaconLoudness().getLevel(), BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getTargetSpeed().getMilliseconds(), actualPower, (byte)BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getBeaconMode().getBeaconModeID(), major, minor, privacyDuration);
            BCBeaconSettingsUpdateLegacyCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
            // Arms the UUID step, so the next CONTROL_UUID acknowledgment moves the sequence on.
            BCBeaconSettingsUpdateLegacyCommand.this.setCurrentCallback(BCBeaconSettingsUpdateLegacyCommand.this.writeUuidCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
        }
    };


    BCBeaconCommand.ValueCallback writeUuidCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;

            if ((characteristic == null) || characteristic.getUuid().compareTo(CONTROL_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
                return;
            }

            if (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion == null) {
                return;
            }

            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(70, "Writing 2");
            // When the proximity UUID is blank, a fixed UUID string is written instead.
            final String uuidString = !TextUtils2.isBlank(BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getProximityUUID()) ? BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getProximityUUID() : "00000000-0000-0000-0000-000000000000";

            BCBeaconSettingsUpdateLegacyCommand.this.writeUuid(uuidString);
            BCBeaconSettingsUpdateLegacyCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);
            BCBeaconSettingsUpdateLegacyCommand.this.setCurrentCallback(BCBeaconSettingsUpdateLegacyCommand.this.writeVersionCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");
        }
    };

    BCBeaconCommand.ValueCallback writeVersionCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;

            if ((characteristic == null) || characteristic.getUuid().compareTo(CONTROL_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
                return;
            }

            if (BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion == null) {
                return;
            }

            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(80, "Writing 3");
            // Only the low byte of the version is written; for example, 258 becomes 2.
            BCBeaconSettingsUpdateLegacyCommand.this.writeVersionLine3(Integer.valueOf(BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion.getVersion().intValue()).byteValue());


            BCBeaconSettingsUpdateLegacyCommand.this.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
            BCBeaconSettingsUpdateLegacyCommand.this.setCurrentCallback(BCBeaconSettingsUpdateLegacyCommand.this.finishCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
        }
    };

    BCBeaconCommand.ValueCallback finishCallback = new BCBeaconCommand.ValueCallback() {
        @Override
        public void onResult(Object object) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) object;
            if ((characteristic == null) || characteristic.getUuid().compareTo(CONTROL_UUID) != 0) {
                BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
                return;
            }

            // The command is marked FINISHED before it disconnects and sends the confirmation;
            // finish() is called only later, in onDidRefreshBeacon.
            BCBeaconSettingsUpdateLegacyCommand.this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(90, "Comfirming");
            BCBeaconSettingsUpdateLegacyCommand.this.beacon.needsToRediscoverPeripheral();
            BCBeaconSettingsUpdateLegacyCommand.this.disconnect();
            BCBeaconSettingsUpdateLegacyCommand.this.confirmVersion();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
        }
    };

    /**
     * Shared by the fetch, confirm, refresh and error paths, and by subclasses; only four of its
     * handlers do anything.
     */
    protected BCBeaconCallback versionCallback = new BCBeaconCallback() {
        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion version) {
            BCBeaconSettingsUpdateLegacyCommand.this.beaconVersion = version;
            BCBeaconSettingsUpdateLegacyCommand.this.notifyProgress(10, "Retrieved");
            BCBeaconSettingsUpdateLegacyCommand.this.connect();
            BCBeaconSettingsUpdateLegacyCommand.this.setCurrentCallback(BCBeaconSettingsUpdateLegacyCommand.this.loginCallback);
        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // Reuses this same callback, so the refresh result arrives in onDidRefreshBeacon.
            BCBeaconSettingsUpdateLegacyCommand.this.beacon.refreshBeacon(BCBeaconSettingsUpdateLegacyCommand.this.versionCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");
        }

        @Override
        public void onDidFailWithError(BCError error) {
            // Any server error along the way fails the whole command.
            BCBeaconSettingsUpdateLegacyCommand.this.fail(error);
        }

        @Override
        public void onDidRefreshBeacon() {
            BCBeaconSettingsUpdateLegacyCommand.this.finish();
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");

            // After finishing, the beacon region is refreshed, if new, only when the engine has
            // this beacon cached.
            BCBeaconInternal engineCachedBeacon = ServiceLocator.getInstance().getBeaconCache().findCachedBeacon(BCBeaconSettingsUpdateLegacyCommand.this.beacon);
            if (engineCachedBeacon != null)
                ServiceLocator.getInstance().getBeaconRegionManager().refreshIfNewRegion(engineCachedBeacon.getBeaconRegion());
        }


        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights insights) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion version) {
        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] regions) {
        }

        @Override
        public void onDidUpdateBeacon() {
        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {
        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {
        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {
        }
    };

    public void confirmVersion() {
        // Sends nothing if either the beacon or the fetched version is missing.
        if ((this.beacon != null) && (this.beaconVersion != null)) {
            this.beacon.confirmBeaconVersion(this.beaconVersion.getVersion(), this.versionCallback);
            BCLog.Log.d("BCBeaconSettingsUpdateLegacyCommand", "send confirmation beaconid " + this.beacon.id + " new beaconid" + this.beaconVersion.getBeaconID() + ",new version " + this.beaconVersion.getVersion().intValue());
        }
    }
}
