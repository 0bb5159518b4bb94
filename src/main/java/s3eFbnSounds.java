/*
 * Bridges calls from native code to a single FbnAudioManager and routes its playback callbacks
 * back to native code. fbnAudioInit must run first; until then each wrapper only logs and returns
 * its default of 0, false or -1. File names have any prefix up to their first colon stripped
 * before they reach the manager.
 */
import android.util.Log;

import com.galreto.androidsoundlib.FbnAudioManager;
import com.galreto.androidsoundlib.OnStartedPlayback;
import com.galreto.androidsoundlib.OnStopedPlayback;
import com.ideaworks3d.marmalade.LoaderActivity;

class s3eFbnSounds {
    /**
     * Null until fbnAudioInit runs; each later call to fbnAudioInit replaces it with a new
     * manager.
     */
    FbnAudioManager fam = null;

    public int fbnAudioInit( String version, boolean showLog, int maxShortSize )
    {
        Log.d("androidsoundlib", "fbnAudioInit");
        // The version text must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException, which reaches the caller.
        fam = new FbnAudioManager(LoaderActivity.m_Activity.getApplicationContext(), Integer.parseInt( version ), showLog, maxShortSize );


        if (fam != null) {
            // These listeners are stored statically in FbnMediaPlayer, so every channel reports
            // through this object's callbacks.
            fam.AudioSetOnStartedPlayback(startedPlayback);
            fam.AudioSetOnStopedPlayback(stopedPlayback);
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return 0;
    }

    public int fbnAudioPlay( String filename, boolean isLoop, int typePlayer, int sourcefile )
    {
        int result = 0;
        filename = fbnAudioCorrectFileName( filename );
        if (fam != null) {
            result = fam.AudioPlay(filename, isLoop, typePlayer, sourcefile);
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }

        // 0 also comes back when there is no manager, so only -1 from AudioPlay signals a failed
        // play.
        return result;
    }

    public int fbnAudioResume()
    {
        if (fam != null) {
            fam.AudioResume();
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return 0;
    }

    public int fbnAudioPause()
    {
        if (fam != null) {
            fam.AudioPause();
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return 0;
    }

    public int fbnAudioStop()
    {
        if (fam != null) {
            fam.AudioStop();
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return 0;
    }

    public boolean fbnAudioCheckDecoder(String filename, int sourcefile)
    {
        // The null check comes before the name correction, because fbnAudioCorrectFileName calls
        // indexOf on the name.
        if( filename == null )
        {
            Log.i("androidsoundlib", "fbnAudioCheckDecoder. File name is null.");
            return false;
        }

        filename = 	fbnAudioCorrectFileName( filename );
        Log.i("androidsoundlib", "fbnAudioCheckDecoder. file = " + filename);

        if (fam != null) {
            return fam.AudioChek( LoaderActivity.m_Activity.getApplicationContext(), filename, sourcefile );
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return false;
    }

    public int fbnAudioSetInt(int property, int value)
    {
        if (fam != null) {
            fam.AudioSetInt(property, value);
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        return 0;
    }

    public int fbnAudioGetInt(int property)
    {
        int value = -1;
        if (fam != null) {
            value = fam.AudioGetInt(property);
        }
        else {
            Log.d("androidsoundlib", "FbnAudioManger is null");
        }
        // -1 when there is no manager matches what AudioGetInt returns for an unknown property.
        return value;
    }

    private String fbnAudioCorrectFileName(String filename)
    {
        int index = filename.indexOf(':');
        if (index > 0) {
            index += 3;
            filename = filename.substring(index);
        }
        return filename;
    }

    // Callbacks
    private OnStartedPlayback startedPlayback = new OnStartedPlayback()
    {
        public void onStarted(int player, int chanel, int status, long duration)
        {
            native_StartedCallback(player, chanel, status, duration);
        }
    };

    private OnStopedPlayback stopedPlayback = new OnStopedPlayback()
    {
        public void onStoped(int player, int chanel, long duration)
        {
            native_StopedCallback(player, chanel, duration);
        }

    };

    // Native
    public static native void native_StartedCallback(int player, int chanel, int status, long duration);
    /**
     * Implemented on the native side through JNI. Both methods are static, so the callback objects
     * above reach them without a reference to this instance.
     */
    public static native void native_StopedCallback(int player, int chanel, long duration);
}
