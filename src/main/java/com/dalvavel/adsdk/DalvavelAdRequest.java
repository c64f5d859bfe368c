package com.dalvavel.adsdk;

/**
 * Parameters of one ad request: the ad hash, the requested size and what the device may send
 * with it.
 */
public class DalvavelAdRequest {

	private String hash;
	private SetAdSize adSize;
	private boolean sendNumber;
	private boolean sendCellId;
	private boolean debugMode;
	private boolean adMobTestMode;

	/**
	 * Every field is set only here; afterward they are only read.
	 */
	public DalvavelAdRequest(String hash, SetAdSize adSize, boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
		this.hash = hash;
		this.adSize = adSize;
		this.sendNumber = sendNumber;
		this.sendCellId = sendCellId;
		this.debugMode = debugMode;
		this.adMobTestMode = adMobTestMode;
	}

	/** Returns the ad hash put in the request path */
	public String getHash() {
		return hash;
	}

	/** Returns the requested ad size */
	public SetAdSize getAdSize() {
		return adSize;
	}

	/** Is the phone number and carrier sent with the request? */
	public boolean isSendNumber() {
		return sendNumber;
	}

	/** Is the cell id (mcc, mnc, lac, bts) sent with the request? */
	public boolean isSendCellId() {
		return sendCellId;
	}

	/** Is in debug mode? */
	public boolean isDebugMode() {
		return debugMode;
	}

	/** Is the emulator added as an AdMob test device? */
	public boolean isAdMobTestMode() {
		return adMobTestMode;
	}
}
