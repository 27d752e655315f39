/*
 * Wraps one MediaPlayer for Main: the constructor binds it to Main's surface and videoUri,
 * registers listeners and prepares asynchronously. Playback starts only in onPrepared, after
 * subtitle setup and a seek to the requested position. Buffering progress is cached in a field for
 * control(), whose MediaController adapter forwards everything else to the MediaPlayer. Timed-text
 * events write straight into Main's subtitles view. Main owns the instance and calls release when
 * it replaces or stops it.
 */
package com.brivetor.vsaclient;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.widget.MediaController;

import java.io.IOException;

// Main's player: plays Main's videoUri on its videoSurface, with the subtitles that Main asks for
public class VideoPlayer {
    private MediaPlayer mediaPlayer;
    /**
     * Stays zero until the first buffering update arrives.
     */
    private int bufferPercentage = 0;

    VideoPlayer(final Main activity, final long position) throws IOException {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setDisplay(activity.videoSurface.getHolder());
        try {
            this.mediaPlayer.setDataSource(activity, activity.videoUri);
        } catch (IOException e) {
            // Frees the native player before rethrowing, since Main never receives an instance it
            // could release.
            this.mediaPlayer.release();
            throw e;
        }
        this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferPercentage = percent;
            }
        });
        this.mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                // A null event clears the shown line.
                activity.subtitles.setText(text != null ? text.getText() : "");
            }
        });
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The external SubRip source is added before the track scan below so that it can
                // be among the tracks that get selected.
                if (!activity.externalSubtitlesUrl.isEmpty()) {
                    try {
                        mp.addTimedTextSource(activity, Uri.parse(activity.externalSubtitlesUrl), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                    } catch (IOException e) {
                        // plays on without the external subtitles
                    }
                }
                if (activity.subtitlesEnabled) {
                    MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
                    // Selects the first timed-text track found, which is the external one only
                    // when the stream has no text track of its own.
                    for (int i = 0; i < tracks.length; i++) {
                        if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                            mp.selectTrack(i);
                            break;
                        }
                    }
                }
                // The long position is narrowed to int milliseconds; for example, 30000 passes
                // through unchanged.
                mp.seekTo((int)position);
                mp.start();
            }
        });
        // Returns at once; onPrepared above runs when the source is ready.
        this.mediaPlayer.prepareAsync();
    }

    MediaController.MediaPlayerControl control() {
        // Each call builds a new adapter over the same MediaPlayer and the same bufferPercentage
        // field.
        return new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                mediaPlayer.start();
            }

            @Override
            public void pause() {
                mediaPlayer.pause();
            }

            @Override
            public int getDuration() {
                return mediaPlayer.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                return mediaPlayer.getCurrentPosition();
            }

            @Override
            public void seekTo(int msec) {
                mediaPlayer.seekTo(msec);
            }

            @Override
            public boolean isPlaying() {
                return mediaPlayer.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return bufferPercentage;
            }

            // Pausing and seeking are always reported as available, whatever the source.
            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return mediaPlayer.getAudioSessionId();
            }
        };
    }

    void release() {
        this.mediaPlayer.release();
    }
}
