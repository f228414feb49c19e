/*
 * Treats the device as a tablet when the diagonal of the default display, worked out in inches
 * from pixel size and dpi, is at least 6.5.
 */
package solredor.MobileVoip.sms;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import shared.MobileVoip.NotificationConfig;

public class TabletDetector implements NotificationConfig 
{
	private Context context;

	public TabletDetector(Context context)
	{
		this.context = context;
	}
	
	
	@Override
	public boolean isTablet()
	{
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(dm);
	    // For example, 1200×1920 pixels at 240 dpi is 5 by 8 inches, giving a diagonal of √89 ≈
	    // 9.43, so the device is a tablet.
	    double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	    double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	    double screenInches = Math.sqrt(x+y);
	    return (screenInches >= 6.5);
	}
}
