/*
 * Prepares by setting the preparing state and asking the beacon held by the base command for its
 * latest version through callback2.
 */
package com.valtenor.sdk;

class FirmwareUpdateCommand extends BCBeaconCommand {

    private BCBeaconCallback callback2;

    protected FirmwareUpdateCommand() {
        super(null, null);
    }

    @Override
    public void prepareForConnection() {
        this.state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION;

        BCLog.Log.d("BCBeaconFirmwareUpdateCommand", "BCBeaconFirmwareUpdateCommand getting latest version of beacon");
        this.beacon.getLatestBeacon(callback2);
    }
}
