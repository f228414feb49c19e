package shared.MobileVoip;

import android.hardware.SensorEvent;

import solredor.MobileVoip.audio.AudioSettings;

public class ProximityFilter
{
    public enum ProximityResult
    {
        Ignore,
        Hide,
        Show
    }

    final static float MAX_CM = 10000;

    /**
     * Static, so every sensor and call shares them, and they last for the whole process.
     */
    static float minReading = Float.POSITIVE_INFINITY;
    static float maxReading = 0;

    /**
     * Readings above the cm cap are ignored. For example, a max range of 5 gives a cap of 500. A
     * negative range, or one above MAX_CM, is clamped to MAX_CM.
     */
    public static ProximityResult classify(SensorEvent event)
    {
        // calculate maximum allowed value (maxRange in cm), capped when out of bounds
        float maxCm = event.sensor.getMaximumRange() * 100;
        if(maxCm < 0 || maxCm > MAX_CM)
            maxCm = MAX_CM;

        // A max range of about 1 (0.99 to 1.01) marks a binary near/far sensor, which reports 0 or
        // 1.
        boolean hasNearFar = (event.sensor.getMaximumRange() <= 1.01) && (event.sensor.getMaximumRange() >= 0.99);

        // Ignore readings beyond the allowed range
        if(event.values[0] > maxCm)
        {
            return ProximityResult.Ignore;
        }
        else
            if(hasNearFar)
            {
                // Differentiate states: near=0 OR far=1
                boolean isProximity = !(event.values[0] >= 0.99);

                // When inverted, near shows the screen and far hides it.
                if(AudioSettings.getInstance().isProximityInverted(event))
                {
                    // Invert state if necessary
                    if(isProximity)
                    {
                        return ProximityResult.Show;
                    }
                    else
                    {
                        return ProximityResult.Hide;
                    }
                }
                else
                {
                    if(isProximity)
                    {
                        return ProximityResult.Hide;
                    }
                    else
                    {
                        return ProximityResult.Show;
                    }
                }
            }
            else
            {
                // update ranges
                if(event.values[0] > maxReading)
                    maxReading = event.values[0];
                if(event.values[0] < minReading)
                    minReading = event.values[0];
                // compare against half of the observed range
                if(event.values[0] >= (maxReading - minReading) / 2.0)
                    return ProximityResult.Show;
                else
                    return ProximityResult.Hide;
            }
    }
}
