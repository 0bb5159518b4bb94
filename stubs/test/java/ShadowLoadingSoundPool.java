import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's SoundPool: Robolectric's answers 0 from load(AssetFileDescriptor, int),
 * never reports a load and answers 1 from every play. Here each load gets a new sample id and its
 * onLoadComplete is posted on the main looper, to the listener set when it is delivered, as the
 * device does once the sample is decoded. Play starts a stream with its own new id on a loaded
 * sample (0 otherwise), and pause, resume and stop act on stream ids.
 */
@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool
{
    @RealObject
    private SoundPool pool;
    private SoundPool.OnLoadCompleteListener loadListener;
    private int lastSampleId, lastStreamId;
    private final Map<Integer, Boolean> samples = new HashMap<>(); // sample id -> loaded
    /** The streams not stopped, by id: "playing" or "paused". */
    public final Map<Integer, String> streams = new HashMap<>();

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority)
    {
        final int sampleId = ++lastSampleId;
        samples.put(sampleId, false);
        new Handler(Looper.getMainLooper()).post(() -> {
            samples.replace(sampleId, true);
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

    @Implementation
    protected boolean unload(int sampleId)
    {
        return samples.remove(sampleId) != null;
    }

    @Override
    @Implementation
    protected int _play(int sampleId, float left, float right, int priority, int loop, float rate, int playerIId)
    {
        if (!Boolean.TRUE.equals(samples.get(sampleId))) {
            return 0;
        }
        // Streams never end on their own here, and no stream limit applies, unlike a device's
        // SoundPool.
        streams.put(++lastStreamId, "playing");
        return lastStreamId;
    }

    @Implementation
    protected void pause(int streamId)
    {
        streams.replace(streamId, "paused");
    }

    @Implementation
    protected void resume(int streamId)
    {
        streams.replace(streamId, "playing");
    }

    @Implementation
    protected void stop(int streamId)
    {
        streams.remove(streamId);
    }
}
