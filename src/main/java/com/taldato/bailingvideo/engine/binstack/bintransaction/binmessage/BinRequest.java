/*
 * Request message whose method byte is stored in the base message and compared by isMethod.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

/**
 * 
 * @note     request 消息实体                                    
 */
public final class BinRequest extends BinMessage {
 
	public BinRequest(byte bMethod) {
		super(bMethod);
	}
	
	 
	@Override
	public boolean isMethod(byte bMethod) {
		return bMethod == super.getMethod();
	}	
}
