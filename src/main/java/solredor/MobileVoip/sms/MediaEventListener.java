/*
 * Extends IMedia and adds AudioState, a mute and speaker flag pair, both off initially.
 */
package solredor.MobileVoip.sms;

import GarleLin.Media.IMedia;

public interface MediaEventListener extends IMedia
{
    public class AudioState
    {
        public boolean microphoneMuted = false;

        public boolean speakerOn = false;

        AudioState() {}
    }
}
