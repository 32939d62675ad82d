/*
 * Callback with one method that receives a list of SnifferNotifyModule members.
 */
package com.taldato.bailingvideo.engine.binstack.binclient.brokers;

import com.taldato.bailingvideo.engine.binstack.json.module.SnifferNotifyModule;

import java.util.List;

public interface ISnifferNotifyListener {

	void SnifferNotifyListener(List<SnifferNotifyModule> members);
	
}
