/*
 * Callbacks that HeadsetPlugReceiver invokes when a microphone headset is plugged in or unplugged.
 */
package com.bellero.new_sport.tool;

public interface HeadsetPlugReceiverInterface {
	public void HeadsetPlugStateOn();
	public void HeadsetPlugStateOff();
}
