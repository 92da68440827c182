/*
 * Declares two no-argument callbacks, passValue and onStep, for step-counting listeners.
 */
package com.bellero.new_sport.stepcounter;

public interface StepListener {
	 public void passValue();
	 public void onStep();
}
