/*
 * Plays audio files on a fixed set of channels, each backed by its own FbnMediaPlayer. The channel
 * chosen through AudioSetInt is used by every later play, pause, resume, stop and property call.
 * Files are opened as AssetFileDescriptors, either from the APK expansion zip or from the app's
 * assets, and the descriptor is handed to that channel's player. The constructor must run first,
 * since it opens the expansion zip, stores the context and creates the shared SoundPool and the
 * players. AudioChek is a separate probe that uses a throwaway MediaPlayer.
 */
package com.galreto.androidsoundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.galreto.vending.expansion.zipfile.APKExpansionSupport;
import com.galreto.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class FbnAudioManager {

    private static final String LOG_TAG = "androidsoundlib";
    static int MAX_CHANELS=20;
    static final int DEFAULT_SOURCE = 0; // OBB if mounted, otherwise APK assets
    static final int FROM_OBB = 1;
    static final int FROM_APK = 2;

    private boolean showLog;
    /**
     * Null when the expansion zip could not be found or opened. DEFAULT_SOURCE then falls back to
     * assets, while FROM_OBB throws inside the calling method, which reports failure (false or
     * -1).
     */
    private ZipResourceFile expansionFile;
    private FbnMediaPlayer fbnPlayers[];
    /**
     * Index into fbnPlayers used by every per-channel call. It starts at 0, and only AudioSetInt
     * property 4 changes it, always to a value from 0 to MAX_CHANELS - 1.
     */
    int currentChannel;

    private Context _context;

    /**
     * Returns true only if the file opens, the player accepts its descriptor, and prepare and
     * start both succeed. Each failure logs, releases the player and returns false. The player is
     * stopped right after starting and then released, so the probe never touches the channel
     * players.
     */
    public boolean AudioChek(Context context, final String file, final int sourcefile ) {

        Log.i(LOG_TAG, "AudioChek start");

        AssetFileDescriptor afd = null;
        try{
            if( sourcefile  == DEFAULT_SOURCE )
            {
                if( expansionFile != null ) {
                    afd = expansionFile.getAssetFileDescriptor(file);
                } else {
                    afd = _context.getAssets().openFd(file);
                }
            }
            else if( sourcefile  == FROM_OBB )
            {
                afd = expansionFile.getAssetFileDescriptor(file);
            } else if( sourcefile  == FROM_APK ){
                afd = context.getAssets().openFd(file);
            } else {
                afd = null;
            }

        }catch(Exception e){
            Log.i(LOG_TAG, "AudioChek Error open file!");
            e.printStackTrace();
            return false;
        }

        MediaPlayer mp = new MediaPlayer();

        Log.i(LOG_TAG, "AudioChek Create mediaplayer");

        // decode file
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
        } catch (IllegalArgumentException e) {
            Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
            e.printStackTrace();
            mp.release();
            return false;
        } catch (IllegalStateException e) {
            Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
            e.printStackTrace();
            mp.release();
            return false;
        } catch (IOException e) {
            Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
            e.printStackTrace();
            mp.release();
            return false;
        } finally {
            // The player holds its own copy of the descriptor once setDataSource returns.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // try to play file
        try {
            // prepare decodes synchronously, so a file the device cannot decode fails here rather
            // than during later playback.
            mp.prepare();
            mp.start();
            mp.stop();
        } catch (IllegalStateException e) {
            Log.i(LOG_TAG, "AudioChek Can't play audio file!");
            e.printStackTrace();
            mp.release();
            return false;
        } catch (IOException e) {
            Log.i(LOG_TAG, "AudioChek Can't play audio file!");
            e.printStackTrace();
            mp.release();
            return false;
        }


        mp.release();

        return true;
    }




    public	FbnAudioManager(Context context, int main_version){
        // 50000 is forwarded to every player as its maxShortSize argument.
        this(context , main_version, true, 50000);
    }

    /**
     * Mounting the expansion zip is best effort: any exception is logged, and the manager still
     * builds all its players.
     */
    public	FbnAudioManager(Context context, int main_version, boolean showLog, int maxShortSize){

        this.showLog = showLog;

        currentChannel = 0;

        try {
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context, main_version, 0);
        } catch (Exception e) {
            Log.i(LOG_TAG, "Mount obb file error!");
            e.printStackTrace();
        }

        if( expansionFile == null )
            Log.i(LOG_TAG, "OBB file can't find. expansionFile=null");

        Log.i(LOG_TAG,"FbnAudioManger FbnAudioManager("+context.getPackageName()+", "+main_version+", "+showLog+")");

        _context = context;


        // The pool is a static field of FbnMediaPlayer, so all players share one pool, and
        // building another manager replaces it. It allows up to MAX_CHANELS simultaneous streams
        // on the music stream.
        FbnMediaPlayer.sp = new SoundPool(MAX_CHANELS, AudioManager.STREAM_MUSIC, 0);

        fbnPlayers = new FbnMediaPlayer[MAX_CHANELS];

        for(int i = 0; i<MAX_CHANELS; i++) {
            // maxShortSize goes to each player; the number of channels is always MAX_CHANELS.
            fbnPlayers[i] = new FbnMediaPlayer(this.showLog, maxShortSize, i);
        }

    }

    /**
     * The listener goes into a static field of FbnMediaPlayer, so one listener serves every
     * channel and the last call wins. The same holds for AudioSetOnStartedPlayback.
     */
    public void AudioSetOnStopedPlayback(OnStopedPlayback callback)
    {
        FbnMediaPlayer.stopedPlayback = callback;
    }

    public void AudioSetOnStartedPlayback(OnStartedPlayback callback)
    {
        FbnMediaPlayer.startedPlayback = callback;
    }

    /**
     * Property 0 sets volume and 2 sets position on the current channel, 4 selects the channel,
     * and other numbers are ignored. Example: with MAX_CHANELS 20, AudioSetInt(4, 20) leaves
     * currentChannel unchanged, while AudioSetInt(4, 19) selects the last channel.
     */
    public void AudioSetInt(int property, int value)
    {
        switch (property) {
            case 0:
                fbnPlayers[currentChannel].SetVolume( value );
                break;
            case 2:
                fbnPlayers[currentChannel].SetPosition( value );
                break;
            case 4:
                if( value < MAX_CHANELS && value >= 0 )
                    currentChannel = value;
                break;
        }
    }

    /**
     * Properties 0, 1, 2, 8 and 10 read volume, status, position, duration and player type from
     * the current channel. Property 5 returns the channel count, and any other number yields -1.
     */
    public int AudioGetInt(int property)
    {
        int value = -1;

        switch (property) {
            case 0:
                value = fbnPlayers[currentChannel].GetVolume();
                break;
            case 5:
                value = MAX_CHANELS;
                break;
            case 1:
                value = fbnPlayers[currentChannel].GetStatus();
                break;
            case 2:
                value = fbnPlayers[currentChannel].GetPosition();
                break;
            case 8:
                value = fbnPlayers[currentChannel].GetDuration();
                break;
            case 10:
                value = fbnPlayers[currentChannel].GetTypePlayer();
                break;
        }

        return value;
    }

    /**
     * Returns 0 once the current channel's player has been handed the descriptor. Returns -1 if
     * opening the file or Play throws.
     */
    public int AudioPlay(String file, boolean loop, int typePlayer, int sourcefile){

        try
        {


            AssetFileDescriptor afd = null;
            if( sourcefile  == DEFAULT_SOURCE )
            {
                if( expansionFile != null ) {
                    afd = expansionFile.getAssetFileDescriptor(file);
                } else {
                    afd = _context.getAssets().openFd(file);
                }
            }
            else
                if( sourcefile  == FROM_OBB )
                {
                    afd = expansionFile.getAssetFileDescriptor(file);
                    Log.i(LOG_TAG, "AudioPlay from OBB: "+file);
                } else if( sourcefile  == FROM_APK ){
                    Log.i(LOG_TAG, "AudioPlay from APK: "+file);
                    afd = _context.getAssets().openFd(file);
                }

            fbnPlayers[currentChannel].Play( afd, loop, typePlayer );

        }
        catch(Exception e){
            Log.i(LOG_TAG, "AudioPlay is failed!");
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

    /**
     * Resume, pause and stop act only on the current channel.
     */
    public void AudioResume(){
        this.fbnPlayers[currentChannel].Resume();
    }

    public void AudioPause(){
        this.fbnPlayers[currentChannel].Pause();
    }

    public void AudioStop(){
        this.fbnPlayers[currentChannel].Stop();
    }
}
