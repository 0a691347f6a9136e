/*
 * Replacement of the recorder/player library that the recorder plugin calls, over MediaRecorder
 * and MediaPlayer. start takes a code: 0 records into a new file in folder path, 1 pauses or
 * resumes the recording, 2 stops it, 3 plays the file path, 4 pauses or resumes playback, 5 stops
 * it. A code that doesn't fit the state does nothing; an IO error is logged, not thrown.
 */
package com.xtf.micphone;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MicHelper {
    private static final String TAG = "MicHelper";
    /** 0: AAC in MPEG-4 (.m4a); 1: AMR-NB (.amr). */
    private static int audioType;
    private static MediaRecorder recorder;
    private static FileOutputStream recordOutput;
    private static boolean recorderPaused;
    /** Ms recorded before the running part began; the running part began at segmentStartMs. */
    private static long recordedMs;
    private static long segmentStartMs;
    private static MediaPlayer player;

    /** Picks the format of the next recording. */
    public static synchronized void setAudioType(int type) {
        audioType = type;
    }

    public static synchronized void start(Context context, int code, String path) {
        try {
            switch (code) {
                case 0:
                    startRecording(path);
                    break;
                case 1:
                    pauseResumeRecording();
                    break;
                case 2:
                    stopRecording();
                    break;
                case 3:
                    startPlayback(path);
                    break;
                case 4:
                    pauseResumePlayback();
                    break;
                case 5:
                    stopPlayback();
                    break;
                default:
                    break;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "code " + code + " failed", e);
        }
    }

    /** The ms recorded so far in the current recording, pauses left out; 0 when none. */
    public static synchronized long getCurRecorderTime() {
        if (recorder == null) {
            return 0L;
        }
        return recorderPaused ? recordedMs : recordedMs + SystemClock.elapsedRealtime() - segmentStartMs;
    }

    private static void startRecording(String dir) throws IOException {
        if (recorder != null) {
            return;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        boolean amr = audioType == 1;
        File file = File.createTempFile("rec_", amr ? ".amr" : ".m4a", folder);
        FileOutputStream output = new FileOutputStream(file);
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(amr ? MediaRecorder.OutputFormat.AMR_NB : MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(amr ? MediaRecorder.AudioEncoder.AMR_NB : MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(output.getFD());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            output.close();
            throw e;
        }
        recorder = mediaRecorder;
        recordOutput = output;
        recorderPaused = false;
        recordedMs = 0L;
        segmentStartMs = SystemClock.elapsedRealtime();
    }

    private static void pauseResumeRecording() {
        if (recorder == null) {
            return;
        }
        if (recorderPaused) {
            recorder.resume();
            segmentStartMs = SystemClock.elapsedRealtime();
        } else {
            recorder.pause();
            recordedMs += SystemClock.elapsedRealtime() - segmentStartMs;
        }
        recorderPaused = !recorderPaused;
    }

    private static void stopRecording() throws IOException {
        if (recorder == null) {
            return;
        }
        MediaRecorder mediaRecorder = recorder;
        FileOutputStream output = recordOutput;
        recorder = null;
        recordOutput = null;
        try {
            mediaRecorder.stop();
        } finally {
            mediaRecorder.release();
            output.close();
        }
    }

    private static void startPlayback(String path) throws IOException {
        if (player != null) {
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.setOnCompletionListener(done -> stopPlayback());
        mediaPlayer.start();
        player = mediaPlayer;
    }

    private static void pauseResumePlayback() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
    }

    private static synchronized void stopPlayback() {
        if (player == null) {
            return;
        }
        MediaPlayer mediaPlayer = player;
        player = null;
        mediaPlayer.stop();
        mediaPlayer.release();
    }
}
