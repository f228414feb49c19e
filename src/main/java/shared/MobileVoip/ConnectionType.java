/*
 * Enumerates kinds of network connection, each paired with a fixed integer code from 0 to 7 that
 * getValue returns.
 */
package shared.MobileVoip;

public enum ConnectionType {
	connectionTypeUnknown(0),
	connectionTypeWiFi(1),
	connectionTypeCellular(2),
	connectionTypeNoInternet(3),
	connectionTypeCdma(4),
	connectionTypeEthernet(5),
	connectionTypeBlackBerryBis(6),
	connectionTypeBlackBerryMds(7);

	/**
	 * The codes follow declaration order, so each one equals the constant's ordinal.
	 */
	private final int value;

	private ConnectionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
