package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A well-known host: its server name and the destinations it resolves to.
 */
public class Dns implements Parcelable {
	private final String serverName;
	private final Destination[] destinations;

	/**
	 * The array is kept as passed in, not a copy.
	 */
	public Dns(String serverName, Destination[] destinations) {
		this.serverName = serverName;
		this.destinations = destinations;
	}

	public String getServerName() {
		return serverName;
	}

	public Destination[] getDestinations() {
		return destinations;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(serverName);
		// The array is written with its length first; a null array is written as -1 and read back
		// as null.
		out.writeTypedArray(destinations, flags);
	}

	public static final Parcelable.Creator<Dns> CREATOR = new Parcelable.Creator<Dns>() {
		@Override
		public Dns createFromParcel(Parcel in) {
			// Destination.CREATOR has to match the element type that writeTypedArray wrote.
			return new Dns(in.readString(), in.createTypedArray(Destination.CREATOR));
		}

		@Override
		public Dns[] newArray(int size) {
			return new Dns[size];
		}
	};
}
