/*
 * Robolectric tests of the sound bridge s3eFbnSounds, called with the ids, sources and play modes
 * native code uses. fbnAudioInit takes an expansion version and a size limit. fbnAudioPlay picks
 * the APK or the expansion file and then a player, with TYPE 1 for the sound pool and 2 for the
 * media player. STATUS moves from 4 while loading to 1 when playing, 2 when paused and 0 when
 * stopped. The started and stopped lists of ShadowS3eFbnSounds gather the native callbacks as long
 * arrays. Sound-pool loads finish only when the main looper runs, through ShadowLoadingSoundPool.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;

import com.galreto.androidsoundlib.FbnMediaPlayer;
import com.galreto.ll6.full.Main;
import com.galreto.vending.expansion.zipfile.APKExpansionSupport;
import com.galreto.vending.expansion.zipfile.ZipResourceFile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;

/** The sound bridge as the engine's native code calls it, once Main has started. */
@RunWith(RobolectricTestRunner.class)
public class FbnSoundsTest {

    /**
     * Has to match the app's package, because APKExpansionSupport builds the obb path from
     * getPackageName().
     */
    static final String PACKAGE = "com.galreto.ll6.full";
    static final String APK_SOUND = "rom://sounds/placeholder.wav";
    /**
     * Passed as init's third argument; entries twice this size play on the media player (TYPE 2),
     * while the APK sound plays on the sound pool (TYPE 1).
     */
    static final int MAX_SHORT_SIZE = 1000;
    private static final int DURATION = 1500;
    /**
     * Ids for fbnAudioGetInt and fbnAudioSetInt; ids 3 and 7 are unknown and answer -1.
     */
    private static final int VOLUME = 0, STATUS = 1, POSITION = 2, CHANNEL = 4, CHANNELS = 5, LENGTH = 8, TYPE = 10;
    private static final int DEFAULT_SOURCE = 0, FROM_OBB = 1, FROM_APK = 2;

    private final s3eFbnSounds sounds = new s3eFbnSounds();
    /**
     * The media info lambda reads this field on every call, so a test can lower it before it plays
     * anything.
     */
    private int duration = DURATION;

    @Before
    public void startMain() {
        Robolectric.buildActivity(Main.class).setup();
        // Both lists are static, so clearing them keeps callbacks from earlier tests out of the
        // counts.
        ShadowS3eFbnSounds.started.clear();
        ShadowS3eFbnSounds.stopped.clear();
        // Every data source reports the same length and a start delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Writes the expansion file the store downloads, with one stored entry of the given size. */
    static byte[] writeExpansionFile(int version, String entryName, int size) throws IOException {
        // Nothing exists under the obb directory until this call creates it, and the stream below
        // could not open the file without it.
        expansionFile(version).getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The values cycle through 0..250, so a slice read at a wrong offset would not match
            // the data.
            data[i] = (byte) (i % 251);
        }
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(expansionFile(version))) {
            // STORED leaves the entry bytes uncompressed, which ZipResourceFile needs to hand the
            // entry out as a slice of the file.
            zip.setMethod(ZipEntry.STORED);
            // An entry placed first gives the sound a data offset above 0, so reading from offset
            // 0 would fail the offset test.
            zip.putArchiveEntry(new ZipArchiveEntry("padding.txt"));
            zip.write("an entry before the sound".getBytes());
            zip.closeArchiveEntry();
            zip.putArchiveEntry(new ZipArchiveEntry(entryName));
            zip.write(data);
            zip.closeArchiveEntry();
        }
        return data;
    }

    private static File expansionFile(int version) {
        // The same path APKExpansionSupport checks, with the patch version ignored.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + PACKAGE + "/main." + version + "." + PACKAGE + ".obb");
    }

    private static void idle() {
        // Runs due main-looper tasks, including the pool shadow's posted load completions; only
        // after them does a sound-pool channel go from 4 to 1.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAndAShortApkSoundPlaysThroughSoundPool() {
        // Answers -1 before init.
        assertEquals(-1, sounds.fbnAudioGetInt(STATUS));
        assertEquals(0, sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE));
        // Twenty channels, numbered 0 to 19.
        assertEquals(20, sounds.fbnAudioGetInt(CHANNELS));

        assertEquals(0, sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK));
        // Still 4 here because the sample's load completion is posted and has not run.
        assertEquals(4, sounds.fbnAudioGetInt(STATUS));
        idle();

        assertEquals(1, sounds.fbnAudioGetInt(STATUS));
        assertEquals(1, sounds.fbnAudioGetInt(TYPE));
        assertEquals(1, ShadowS3eFbnSounds.started.size());
        long[] started = ShadowS3eFbnSounds.started.get(0);
        // The three fields asserted are the channel (0), the media length (1500) and the TYPE (1).
        assertEquals(0, started[0]);
        assertEquals(DURATION, started[1]);
        assertEquals(1, started[2]);
    }

    @Test
    public void aLongExpansionEntryPlaysThroughMediaPlayer() throws IOException {
        // A 2000-byte entry is above the 1000 limit, so mode 0 sends it to the media player.
        writeExpansionFile(7, "music/long.wav", 2 * MAX_SHORT_SIZE);
        sounds.fbnAudioInit("7", true, MAX_SHORT_SIZE);
        sounds.fbnAudioSetInt(CHANNEL, 1);

        assertEquals(0, sounds.fbnAudioPlay("rom://music/long.wav", false, 0, FROM_OBB));
        assertEquals(4, sounds.fbnAudioGetInt(STATUS));
        idle();

        assertEquals(1, sounds.fbnAudioGetInt(STATUS));
        assertEquals(2, sounds.fbnAudioGetInt(TYPE));
        assertEquals(DURATION, sounds.fbnAudioGetInt(LENGTH));
        long[] started = ShadowS3eFbnSounds.started.get(0);
        assertEquals(1, started[0]);
        assertEquals(2, started[2]);
    }

    @Test
    public void pauseResumeAndStopTheCurrentChannel() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        idle();

        sounds.fbnAudioPause();
        assertEquals(2, sounds.fbnAudioGetInt(STATUS));
        sounds.fbnAudioResume();
        assertEquals(1, sounds.fbnAudioGetInt(STATUS));
        sounds.fbnAudioStop();
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));

        // Stopping raises one callback, holding channel 0 and the value 1, the TYPE this sound
        // played with.
        assertEquals(1, ShadowS3eFbnSounds.stopped.size());
        long[] stopped = ShadowS3eFbnSounds.stopped.get(0);
        assertEquals(0, stopped[0]);
        assertEquals(1, stopped[1]);

        // After a stop, resume does not start the channel again.
        sounds.fbnAudioResume();
        sounds.fbnAudioStop();
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));
        // Stopping a channel that is already stopped raises no second callback.
        assertEquals(1, ShadowS3eFbnSounds.stopped.size());
    }

    @Test
    public void twoChannelsLoadingAtOnceEachStartTheirOwnSound() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        sounds.fbnAudioSetInt(CHANNEL, 1);
        // Both loads are still pending when the looper runs, so each completion has to be matched
        // to its own channel.
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        idle();

        assertEquals(2, ShadowS3eFbnSounds.started.size());
        assertEquals(0, ShadowS3eFbnSounds.started.get(0)[0]);
        assertEquals(1, ShadowS3eFbnSounds.started.get(1)[0]);
        sounds.fbnAudioSetInt(CHANNEL, 0);
        assertEquals(1, sounds.fbnAudioGetInt(STATUS));
        ShadowLoadingSoundPool pool = Shadow.extract(FbnMediaPlayer.sp);
        // One stream for each channel shows neither completion played its sample twice or on the
        // wrong channel.
        assertEquals(2, pool.streams.size());
    }

    @Test
    public void aStopWhileLoadingCancelsTheStartAndControlsReachTheStream() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        // Stops channel 0 before its load completes.
        sounds.fbnAudioStop();
        sounds.fbnAudioSetInt(CHANNEL, 1);
        // Mode 2 puts this sound on the media player, so a stop before idle has to cancel that
        // player's start as well.
        sounds.fbnAudioPlay(APK_SOUND, false, 2, FROM_APK);
        sounds.fbnAudioStop();
        idle();

        // Neither cancelled sound raises a start callback when the looper runs.
        assertTrue(ShadowS3eFbnSounds.started.isEmpty());
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));
        ShadowLoadingSoundPool pool = Shadow.extract(FbnMediaPlayer.sp);
        assertTrue(pool.streams.isEmpty());

        // The sample loaded now is the pool's second, its stream the first.
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        idle();
        sounds.fbnAudioPause();
        // Pause, resume and stop reach stream 1, not sample 2, so the bridge must keep the stream
        // id that play returned.
        assertEquals("{1=paused}", pool.streams.toString());
        sounds.fbnAudioResume();
        assertEquals("{1=playing}", pool.streams.toString());
        sounds.fbnAudioStop();
        assertTrue(pool.streams.isEmpty());
    }

    @Test
    public void setAndGetIgnoreOutOfRangeValuesAndUnknownIds() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        idle();

        sounds.fbnAudioSetInt(VOLUME, 50);
        // 101 and -1 are outside 0..100 and are ignored, so the volume stays at 50.
        sounds.fbnAudioSetInt(VOLUME, 101);
        sounds.fbnAudioSetInt(VOLUME, -1);
        assertEquals(50, sounds.fbnAudioGetInt(VOLUME));
        assertEquals(DURATION, sounds.fbnAudioGetInt(LENGTH));

        // 19 is the last valid channel; 20 and -1 below are ignored and the channel stays 19.
        sounds.fbnAudioSetInt(CHANNEL, 19);
        sounds.fbnAudioSetInt(VOLUME, 30);
        sounds.fbnAudioSetInt(CHANNEL, 20);
        sounds.fbnAudioSetInt(CHANNEL, -1);
        assertEquals(30, sounds.fbnAudioGetInt(VOLUME));
        // Channel 19 never played: status 0, TYPE -1.
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));
        assertEquals(-1, sounds.fbnAudioGetInt(TYPE));
        sounds.fbnAudioSetInt(CHANNEL, 0);
        // Volume is kept per channel, so channel 0 still has 50.
        assertEquals(50, sounds.fbnAudioGetInt(VOLUME));

        assertEquals(-1, sounds.fbnAudioGetInt(3));
        assertEquals(-1, sounds.fbnAudioGetInt(7));
    }

    @Test
    public void decoderCheckAnswersWhetherTheFilePlays() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);

        assertTrue(sounds.fbnAudioCheckDecoder(APK_SOUND, FROM_APK));
        // With no expansion file for version 1, the default source finds the sound in the APK.
        assertTrue(sounds.fbnAudioCheckDecoder(APK_SOUND, DEFAULT_SOURCE));
        assertFalse(sounds.fbnAudioCheckDecoder("rom://sounds/missing.wav", FROM_APK));
        assertFalse(sounds.fbnAudioCheckDecoder(null, FROM_APK));

        // A source the media player shadow has no info for counts as not decodable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertFalse(sounds.fbnAudioCheckDecoder(APK_SOUND, FROM_APK));
    }

    @Test
    public void aFileThatCannotBeOpenedAnswersMinusOne() {
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);

        assertEquals(-1, sounds.fbnAudioPlay("rom://sounds/missing.wav", false, 0, FROM_APK));
        // No main.1 file was written, so the expansion source cannot open anything.
        assertEquals(-1, sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_OBB));
        assertTrue(ShadowS3eFbnSounds.started.isEmpty());
    }

    @Test
    public void sourcesPickTheExpansionFileOrTheApk() throws IOException {
        writeExpansionFile(3, "sounds/placeholder.wav", 2 * MAX_SHORT_SIZE);
        sounds.fbnAudioInit("3", true, MAX_SHORT_SIZE);

        // The entry is in the expansion file and is 2000 bytes, so the default source takes the
        // expansion file and the media player.
        assertEquals(0, sounds.fbnAudioPlay(APK_SOUND, false, 0, DEFAULT_SOURCE));
        assertEquals(2, sounds.fbnAudioGetInt(TYPE));
        assertEquals(0, sounds.fbnAudioPlay("sounds/placeholder.wav", false, 0, FROM_APK));
        assertEquals(1, sounds.fbnAudioGetInt(TYPE));
        assertEquals(0, sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_OBB));
        assertEquals(2, sounds.fbnAudioGetInt(TYPE));
        assertEquals(-1, sounds.fbnAudioPlay("rom://sounds/missing.wav", false, 0, DEFAULT_SOURCE));

        // Version 4 has no file, so the default source falls back to the APK.
        sounds.fbnAudioInit("4", true, MAX_SHORT_SIZE);
        assertEquals(0, sounds.fbnAudioPlay(APK_SOUND, false, 0, DEFAULT_SOURCE));
        assertEquals(1, sounds.fbnAudioGetInt(TYPE));
    }

    @Test
    public void anExpansionEntryIsReadAtItsDataOffset() throws IOException {
        byte[] data = writeExpansionFile(5, "music/long.wav", 300);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // No main.6 file exists, so the lookup answers null rather than throwing.
        assertNull(APKExpansionSupport.getAPKExpansionZipFile(main, 6, 0));
        ZipResourceFile expansion = APKExpansionSupport.getAPKExpansionZipFile(main, 5, 0);
        assertNull(expansion.getAssetFileDescriptor("music/missing.wav"));
        AssetFileDescriptor afd = expansion.getAssetFileDescriptor("music/long.wav");
        byte[] file = Files.readAllBytes(expansionFile(5).toPath());
        // The descriptor's start offset and length have to cover exactly the bytes written for the
        // entry.
        int offset = (int) afd.getStartOffset();
        assertArrayEquals(data, Arrays.copyOfRange(file, offset, offset + (int) afd.getLength()));
    }

    @Test
    public void theThirdPlayArgumentPicksThePlayer() throws IOException {
        writeExpansionFile(7, "music/long.wav", 2 * MAX_SHORT_SIZE);
        sounds.fbnAudioInit("7", true, MAX_SHORT_SIZE);

        // Mode 2 forces the media player even for the short APK sound, and mode 1 below forces the
        // sound pool for the long entry.
        sounds.fbnAudioPlay(APK_SOUND, false, 2, FROM_APK);
        assertEquals(2, sounds.fbnAudioGetInt(TYPE));
        sounds.fbnAudioPlay("rom://music/long.wav", false, 1, FROM_OBB);
        assertEquals(1, sounds.fbnAudioGetInt(TYPE));
    }

    @Test
    public void aSoundEndsByItself() throws InterruptedException {
        // A 30 ms length lets the non-looping sounds end during this test.
        duration = 30;
        sounds.fbnAudioInit("1", true, MAX_SHORT_SIZE);

        // Channel 0 loops, channel 1 plays once on the sound pool and channel 2 plays once on the
        // media player.
        sounds.fbnAudioPlay(APK_SOUND, true, 0, FROM_APK);
        idle();
        sounds.fbnAudioSetInt(CHANNEL, 1);
        sounds.fbnAudioPlay(APK_SOUND, false, 0, FROM_APK);
        idle();
        sounds.fbnAudioSetInt(CHANNEL, 2);
        sounds.fbnAudioPlay(APK_SOUND, false, 2, FROM_APK);
        idle();
        // Sleeping lets 60 ms of real time pass, and idleFor advances the looper clock past the 30
        // ms length, so both kinds of player reach their end.
        Thread.sleep(2 * duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));

        // Channel 2 has ended, so its position is back at 0.
        assertEquals(0, sounds.fbnAudioGetInt(POSITION));
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));
        sounds.fbnAudioSetInt(CHANNEL, 1);
        assertEquals(0, sounds.fbnAudioGetInt(STATUS));
        sounds.fbnAudioSetInt(CHANNEL, 0);
        // The looping channel is still playing, and its position has gone past two lengths, at
        // least 60 ms.
        assertEquals(1, sounds.fbnAudioGetInt(STATUS));
        assertTrue(sounds.fbnAudioGetInt(POSITION) >= 2 * duration);
        // Only the two non-looping channels raised stop callbacks.
        assertEquals(2, ShadowS3eFbnSounds.stopped.size());
    }
}
