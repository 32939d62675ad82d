package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

/**
 * @note         BinResponse相应消息的实体 
 */
public final class BinResponse extends BinMessage {

	/**
	 * For a response, the stored byte is the status code, which getStatusCode reads back.
	 */
	BinResponse(byte bStatus) {
		super(bStatus);
	}

	/**
	 * build Response from request
	 * 
	 * @param request
	 */
	public BinResponse(BinRequest request) {
		this(request, BinResponseCode.OK);
	}

	/**
	 * build Response from request
	 * 
	 * @param request
	 * @param bStatus
	 */
	public BinResponse(BinRequest request, byte bStatus) {
		super(bStatus);
		// Null headers are skipped, and only header types 1 to 4 are added, each as a clone()
		// result.
		for (BinHeader header : request.getHeaders()) {
			if(header!=null){
				// copy header types 1-4 from the request
				switch (header.getType()) {
				case 1:
				case 2:
				case 3:
				case 4:
					addHeader(header.clone());
					break;
	
				default:
					break;
				}
			}
			
		}
	}

	public byte getStatusCode() {
		return super.getMethod();
	}

	public boolean isResponseCode(byte bCode) {
		return super.getMethod() == bCode;
	}

}
