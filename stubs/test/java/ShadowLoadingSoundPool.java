import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the device's SoundPool loader: Robolectric's answers 0 from
 * load(AssetFileDescriptor, int) and never reports a load. Here each load gets a new sample id and
 * its onLoadComplete is posted on the main looper, to the listener set when it is delivered, as the
 * device does once the sample is decoded.
 */
@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool
{
    @RealObject
    private SoundPool pool;
    private SoundPool.OnLoadCompleteListener loadListener;
    private int lastSampleId;

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority)
    {
        final int sampleId = ++lastSampleId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener != null) {
                loadListener.onLoadComplete(pool, sampleId, 0);
            }
        });
        return sampleId;
    }

    @Override
    @Implementation
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener)
    {
        super.setOnLoadCompleteListener(listener);
        loadListener = listener;
    }
}
