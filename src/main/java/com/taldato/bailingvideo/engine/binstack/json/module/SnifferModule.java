/*
 * Holds a host address and an array of float delay values.
 */
package com.taldato.bailingvideo.engine.binstack.json.module;

public class SnifferModule {
	public String HostAddr;
	public float[] ArrayDelay;
}
