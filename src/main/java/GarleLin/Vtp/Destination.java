package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One address and port of a well-known host.
 */
public class Destination implements Parcelable {
	private final String ipAddress;
	private final int port;

	/**
	 * Both fields are final, so a Destination never changes after it is built.
	 */
	public Destination(String ipAddress, int port) {
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	@Override
	public int describeContents() {
		// There are no file descriptors inside, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written in the order that createFromParcel reads them back: the address string first,
		// then the port.
		out.writeString(ipAddress);
		out.writeInt(port);
	}

	public static final Parcelable.Creator<Destination> CREATOR = new Parcelable.Creator<Destination>() {
		@Override
		public Destination createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so readString runs before readInt, matching
			// the order they were written.
			return new Destination(in.readString(), in.readInt());
		}

		@Override
		public Destination[] newArray(int size) {
			return new Destination[size];
		}
	};
}
