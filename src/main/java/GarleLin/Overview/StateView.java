package GarleLin.Overview;

import java.util.Date;

/**
 * Reads the native state register: the current values per group, and the latest changes.
 */
public class StateView {
	/**
	 * Created eagerly when the class loads, unlike the bridges that create their instance on first
	 * use.
	 */
	public static StateView instance = new StateView();

	private StateView() {
	}

	public static class KeyValue {
		public String key;
		public String value;

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public static class Group {
		public String name;
		public KeyValue[] keyValues;

		/**
		 * keyValues is kept as the array passed in, not a copy.
		 */
		public Group(String name, KeyValue[] keyValues) {
			this.name = name;
			this.keyValues = keyValues;
		}
	}

	/**
	 * One change of one key at pointOfTime; groupName is the name of the Group that holds the key.
	 */
	public static class StateChange {
		public String groupName;
		public Date pointOfTime;
		public String key;
		public String value;

		/**
		 * The Date is kept as the object passed in, not a copy.
		 */
		public StateChange(String groupName, Date pointOfTime, String key, String value) {
			this.groupName = groupName;
			this.pointOfTime = pointOfTime;
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * All groups with their current values; never null.
	 */
	public native Group[] GetGroups();

	/**
	 * The latest changes, at most iMaxCount of them; never null.
	 */
	public native StateChange[] GetStateChanges(int iMaxCount);
}
