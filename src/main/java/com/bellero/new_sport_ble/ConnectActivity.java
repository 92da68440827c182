package com.bellero.new_sport_ble;

/**
 * Names the intent extra that carries a picked device's Bluetooth address from one screen to the
 * next.
 */
public class ConnectActivity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
