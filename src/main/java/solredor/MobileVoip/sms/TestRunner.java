/*
 * Drives a connection test through the engine's Test singleton and keeps its progress. startTest
 * records the engine's test id. The engine then calls back once per step, with lines appended to
 * output, and finally with success or failure. Each callback broadcasts the current state code.
 */
package solredor.MobileVoip.sms;

import GarleLin.Test.Test;

import android.content.Context;
import android.content.Intent;

public class TestRunner implements SessionSteps 
{
	private int testId = 0;
	StepStatus state = StepStatus.idle;
	String output = null;
	StepDetails result = null;
	
	Context context;
	
	public TestRunner(Context context)
	{
		this.context = context;
	}
	
	public void startTest(String connectionName)
	{
		this.output = "";
		
		// A one-element array serves as an out parameter through which Start returns the test id.
		int arr[] = new int[1];
		Test.getInstance().Start(arr, connectionName);
		
		this.testId = arr[0];
		state = StepStatus.inStep;
	}
	
	public boolean isTestRunning()
	{
		return 	state == StepStatus.inStep;
	}
	
	public void cancelTest()
	{
		// State goes to idle without a broadcast, unlike the engine callbacks.
		Test.getInstance().Cancel(testId);
		
		//Set the state to idle
		state = StepStatus.idle;
	}
	
	
	@Override
	public void ITestResultOk(int systemRef) 
	{
		state = StepStatus.finished_success;
		broadcastState();
	}

	@Override
	public void ITestResultFailed(int systemRef, boolean connectionPossible, boolean audioPossible, String emailAddress, String reportSubject, String reportBody) 
	{
		// Only this line assigns result, so it keeps the last failure's details across later runs.
		result = new StepDetails(connectionPossible, audioPossible, emailAddress, reportSubject, reportBody);
		state = StepStatus.finished_failed;
		broadcastState();
	}

	@Override
	public void ITestTestDataEachStep(int stage, String methodName, String data) 
	{
		// Output is null only before the first startTest. After startTest it is empty, so every
		// step line, including the first, starts with a newline.
		if(this.output == null)
		{
			this.output = String.format("%s ...%s", methodName, data);
		}
		else
		{
				this.output += String.format("\n%s ...%s", methodName, data);
		}
		this.state = StepStatus.inStep;
		broadcastState();
	}

	private void broadcastState()
	{
		Intent i = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
		i.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getCode());
		context.sendBroadcast(i);
	}
	
	public StepDetails getResult() {
		return result;
	}
	
	
	public String getOutput()
	{
		return output;
	}
}
