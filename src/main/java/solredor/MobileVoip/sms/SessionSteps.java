/*
 * Declares a test contract on top of ITest, with a holder for a step's outcome (whether connection
 * and audio are possible, plus a report address, subject and body) and a status enum that converts
 * to and from int codes.
 */
package solredor.MobileVoip.sms;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface SessionSteps extends ITest
{

	
	public static class StepDetails
	{
		public boolean connectionPossible;
		public boolean audioPossible;
		public String emailAddress;
		public String reportSubject;
		public String reportBody;
		
		StepDetails(boolean connectionPossible, boolean audioPossible, String emailAddress, String reportSubject, String reportBody)
		{
			this.connectionPossible = connectionPossible;
			this.audioPossible = audioPossible;
			this.emailAddress = emailAddress;
			this.reportSubject = reportSubject;
			this.reportBody = reportBody;
		}
	}

	
	public enum StepStatus 
	{
		idle(0),
		inStep(1),
		finished_failed(2), 
		finished_success(3); 
		
		private final int code;
		
		private StepStatus(int aCode)
		{
			code = aCode;
		}
		
		public int getCode()
		{
			return code;
		}
		
		/**
		 * Maps 0 to 3 back to idle, inStep, finished_failed and finished_success; any other code,
		 * such as 4, throws InvalidParameterException.
		 */
		public static StepStatus fromCode(int aCode)
		{
			StepStatus result;
			  switch(aCode) {
			    case 0:  result = idle;
			             break;
			    case 1: result = inStep;
			             break;
			    case 2: result = finished_failed;
			             break;
			    case 3: result = finished_success;
			             break;
			    default: throw new InvalidParameterException();
			  }
			  return result;
		}
	}
	
	
	
}
