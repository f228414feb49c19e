package solredor.MobileVoip.sms;

import GarleLin.Test.ITest;

import java.security.InvalidParameterException;

public interface SessionSteps extends ITest
{

	
	public static class StepDetails
	{
		public boolean isPrimary;
		public boolean isRequired;
		public String title;
		public String message;
		public String actionLabel;
		
		StepDetails(boolean isPrimary, boolean isRequired, String title, String message, String actionLabel)
		{
			this.isPrimary = isPrimary;
			this.isRequired = isRequired;
			this.title = title;
			this.message = message;
			this.actionLabel = actionLabel;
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
		 * Inverse of getCode. Any code outside 0..3 throws InvalidParameterException.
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
