import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's native side of the sound bridge: records each playback callback that
 * s3eFbnSounds hands to native code, as {player, chanel, status, duration} and
 * {player, chanel, duration}.
 */
@Implements(className = "s3eFbnSounds")
public class ShadowS3eFbnSounds
{
    public static final List<long[]> started = new ArrayList<>();
    public static final List<long[]> stopped = new ArrayList<>();

    /**
     * Records the call rather than invoking native code.
     */
    @Implementation
    protected static void native_StartedCallback(int player, int chanel, int status, long duration)
    {
        started.add(new long[] {player, chanel, status, duration});
    }

    @Implementation
    protected static void native_StopedCallback(int player, int chanel, long duration)
    {
        stopped.add(new long[] {player, chanel, duration});
    }
}
