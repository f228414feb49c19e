package GarleLin.Test;

/**
 * Singleton bridge to the native self-test; its steps and result come back through ITest.
 */
public class Test {
	private static Test instance = null;

	private Test() {
	}

	/**
	 * Created on the first call and then reused for every later call.
	 */
	public static Test getInstance() {
		if (instance == null) {
			instance = new Test();
		}
		return instance;
	}

	/**
	 * iSystemReference is an out parameter: slot 0 receives the reference of the test.
	 */
	public native int Start(int[] iSystemReference, String sConnectionName);

	/**
	 * Takes the reference that Start wrote into slot 0.
	 */
	public native void Cancel(int iSystemReference);
}
