/*
 * Holds a scanned device's address, model and connected flag, and two devices count as equal when
 * their addresses match.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

public class DeviceInfo {

    private String address;
    private String model;
    private boolean connected;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo item = (DeviceInfo) o;
        // Model and connected flag are ignored, so the same address with a different model counts
        // as equal; this object's address must be set before equals is called.
        return this.address.equals(item.address);
    }

}
