package GarleLin.Test;

/**
 * Callbacks of the native self-test started through Test.Start, matched by the system reference.
 */
public interface ITest {
	public void ITestResultOk(int iSystemRef);
	/**
	 * A failure carries a report as plain text: recipient address, subject and body.
	 */
	public void ITestResultFailed(int iSystemRef, boolean bConnectionPossible, boolean bAudioPossible, String sEmailAddress, String sReportDataSubject, String sReportDataBody);
	public void ITestTestDataEachStep(int iSystemRef, String sTest, String sResult);
}
