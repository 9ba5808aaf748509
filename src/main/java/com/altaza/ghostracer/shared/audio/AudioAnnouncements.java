/*
 * Speaks ghost-race and lap updates with text-to-speech, or plays short tones, for a recording
 * session. Once the speech engine reports successful initialization, one receiver is registered on
 * the local broadcast manager for five actions. Each broadcast carries a GhostSummary under
 * "summary" and is turned into a sentence according to ghostUpdateOptions. speak requests
 * transient ducking audio focus, and the utterance listener gives focus back when an utterance
 * with the fixed id finishes or fails. onDestroy unregisters the receiver and shuts down the
 * engine and the tone generator, so an instance cannot be used again afterwards. The static
 * helpers turn speed, seconds and metres into spoken phrases.
 */
package com.altaza.ghostracer.shared.audio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaza.ghostracer.shared.Constants;
import com.altaza.ghostracer.shared.Conversions;
import com.altaza.ghostracer.shared.R;
import com.altaza.ghostracer.shared.RecordService;
import com.altaza.ghostracer.shared.ghost.GhostSummary;

import java.text.DecimalFormat;
import java.util.HashMap;

import timber.log.Timber;

public class AudioAnnouncements {
    private AudioManager audioManager;
    private TextToSpeech textToSpeech;
    /**
     * Announcement level read by the receiver: 1 plays tones, 2 gives short speech and 3 gives
     * longer speech. Any other value makes ghost events silent, although lap announcements are
     * still spoken.
     */
    private int ghostUpdateOptions;
    private ToneGenerator toneGen;
    Context context;
    RecordService service;
    /**
     * true formats pace and distance per kilometre, false per mile.
     */
    boolean km = true;
    /**
     * Lap announcements give pace when this is Constants.RUNNING and speed for any other activity.
     */
    int activity = Constants.RUNNING;
    int audioSettings = 0;

    public AudioAnnouncements(RecordService service, int activity, boolean km, int ghostUpdateOptions) {
        this.service = service;
        context = service.getContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.ghostUpdateOptions = ghostUpdateOptions;
        this.km = km;
        this.activity = activity;

        // The receivers are registered only inside the SUCCESS branch, so broadcasts sent before
        // the engine is ready are lost. If initialization fails, nothing is ever announced and
        // only a toast is shown.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    Timber.i("text to speech success");
                    if (textToSpeech != null) {
                        // The same receiver instance is registered for all five actions, which
                        // lets the single unregisterReceiver call in onDestroy remove every one of
                        // them.
                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("endLap"));
                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("endSegment"));
                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("startedGhost"));
                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("nearingGhost"));
                        LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("intervalGhost"));
                    } else {
                        Toast.makeText(context, "Text to speech error", Toast.LENGTH_LONG).show();
                        Timber.i("error in text to speech, tts = null");
                    }
                } else {
                    Toast.makeText(context, "Text to speech error", Toast.LENGTH_LONG).show();
                    Timber.i("error in text to speech");
                }
            }
        });

        // Every speak call uses the utterance id "Ghostracer", so focus is abandoned after each
        // spoken utterance, whether it completes or fails.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId.equals("Ghostracer")) {
                    audioManager.abandonAudioFocus(null);
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (utteranceId.equals("Ghostracer")) {
                    audioManager.abandonAudioFocus(null);
                }
            }
        });
    }

    public void updateGhostAudio(int ghostUpdateOptions){
        this.ghostUpdateOptions=ghostUpdateOptions;
    }

    /**
     * Speech goes ahead even if focus is refused; the refusal is only logged.
     */
    public void speak(String text) {
        if (textToSpeech == null) {
            return;
        }

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(null,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus, letting others duck.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.i("Could not get audio focus");
        }

        ttsGreater21(text);
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Ghostracer");
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        String utteranceId = "Ghostracer";
        Bundle bundle = new Bundle();
        bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
    }


    /**
     * Dispatches on the intent action, and each case reads a GhostSummary parcelable under
     * "summary". Actions not handled by a case fall through and are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioText;
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "endSegment":
                    GhostSummary segment = intent.getParcelableExtra("summary");
                    audioOnFinishSummary(segment);
                    break;
                case "endLap":
                    // A lap broadcast without a summary is skipped. Laps are announced at every
                    // ghostUpdateOptions level.
                    if (!intent.hasExtra("summary")) {
                        break;
                    }

                    GhostSummary extras = intent.getParcelableExtra("summary");
                    String whichSpeed = "";
                    String speed = "";
                    // paceTimeSpeak returns "" below 0.5 m/s, and the sentence then ends right
                    // after " = ".
                    if (activity == Constants.RUNNING) {
                        whichSpeed = context.getResources().getString(R.string.pace);
                        speed = paceTimeSpeak(context, extras.speed, km);
                    } else {
                        whichSpeed = context.getResources().getString(R.string.speed);
                        speed = Conversions.MetersToSpeed(extras.speed, km, false);
                    }

                    // The sentence is built as the lap label, the lap name, the average label, the
                    // pace or speed label, " = " and the value, joined with spaces.
                    audioText = context.getResources().getString(R.string.lap) + " " + extras.name + " " + context.getResources().getString(R.string.average) + " " + whichSpeed + " = " + speed;
                    speak(audioText);
                    break;
                case "intervalGhost":
                    GhostSummary summary = intent.getParcelableExtra("summary");
                    if (service == null || summary == null) {
                        break;
                    }
                    // Level 2 speaks the ghost name and the split; level 3 adds the remaining
                    // distance as a third format argument. Level 1 and any other value are silent
                    // here.
                    if (ghostUpdateOptions == 2) {
                        speak(String.format(context.getString(R.string.audio_ghost_update_short), summary.name, SecondsInToSplitTimeSpeak(context, summary.split)));
                    } else if (ghostUpdateOptions == 3) {
                        speak(String.format(context.getString(R.string.audio_ghost_update_long), summary.name, SecondsInToSplitTimeSpeak(context, summary.split), DistanceLeftSpeak(context, summary.distance, km)));
                    }
                    break;
                case "startedGhost":
                    summary = intent.getParcelableExtra("summary");
                    // Levels 2 and 3 speak the start message, and level 1 plays the prompt tone.
                    // The ToneGenerator is created on first need, on the notification stream at
                    // volume 100, and reused after that.
                    if (ghostUpdateOptions == 3 || ghostUpdateOptions == 2) {
                        speak(context.getString(R.string.audio_ghost_started, summary.name));
                    } else if (ghostUpdateOptions == 1) {
                        if (toneGen == null) {
                            toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                        }
                        toneGen.startTone(ToneGenerator.TONE_PROP_PROMPT);
                    }
                    break;
            }
        }
    };

    /**
     * The speech engine is stopped and shut down but the field is not cleared, so a later speak
     * call still reaches the shut-down engine.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
    }

    /**
     * Levels 3 and 2 speak the same finish sentence, the ghost name followed by the split phrase.
     * Level 1 plays a beep, and any other level does nothing.
     */
    private void audioOnFinishSummary(GhostSummary summary) {
        String audioText;
        switch (ghostUpdateOptions) {
            case 3:
                audioText = context.getString(R.string.audio_ghost_finished, summary.name) + ", " + AudioAnnouncements.SecondsInToSplitTimeSpeak(context, summary.split);
                speak(audioText);
                break;
            case 2:
                audioText = context.getString(R.string.audio_ghost_finished, summary.name) + ", " + AudioAnnouncements.SecondsInToSplitTimeSpeak(context, summary.split);
                speak(audioText);
                break;
            case 1:
                if (toneGen == null) {
                    toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                }
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP2);
                break;
        }
    }


    /**
     * Computes whole seconds per kilometre or per mile, truncating toward zero. For example, 3.2
     * m/s gives 1000/3.2 = 312.5, which becomes 312, or 5 minutes 12 seconds; in miles it gives
     * 1609.344/3.2 ≈ 502.9, which becomes 502, or 8 minutes 22 seconds. Speeds of 0.5 m/s or less
     * return "".
     */
    public static String paceTimeSpeak(Context context, float metersPerSecond, boolean km) {
        int secondsPerK = 0;
        if (metersPerSecond > 0.5) {
            if (km) {
                secondsPerK = (int) (1000.0 / (double) metersPerSecond);

            } else {
                secondsPerK = (int) (1609.344 / (double) metersPerSecond);
            }
        } else {
            return "";
        }
        return SecondsInToTimeSpeakPace(context, secondsPerK);
    }


    /**
     * Splits the absolute value into hours, minutes and seconds and leaves out leading zero units,
     * while zero units in the middle are kept. For example, 45 gives only seconds, and 3605 gives
     * 1 hour, 0 minutes and 5 seconds.
     */
    public static String SecondsInToTimeSpeakPace(Context context, int seconds) {
        int hours = 0, min = 0, sec;
        String timeSpeak = "";
        Resources res = context.getResources();
        seconds = Math.abs(seconds);
        hours = seconds / 3600;
        min = (seconds % 3600) / 60;
        sec = (seconds % 3600) % 60;

        if (hours > 0) {
            timeSpeak = res.getQuantityString(R.plurals.audio_hours, hours, hours) + " " + res.getQuantityString(R.plurals.audio_minutes, min, min) + " " + res.getQuantityString(R.plurals.audio_seconds, sec, sec);
        } else {
            if (min > 0) {
                timeSpeak = res.getQuantityString(R.plurals.audio_minutes, min, min) + " " + res.getQuantityString(R.plurals.audio_seconds, sec, sec);
            } else {
                timeSpeak = res.getQuantityString(R.plurals.audio_seconds, sec, sec);
            }
        }

        return timeSpeak;
    }

    /**
     * The sign only chooses the trailing phrase: a negative value uses audio_ghost_in_front, and
     * zero or a positive value uses audio_ghost_behind. The magnitude is split as in
     * SecondsInToTimeSpeakPace, so -75 gives 1 minute 15 seconds followed by the in-front phrase.
     */
    public static String SecondsInToSplitTimeSpeak(Context context, int seconds) {
        int hours = 0, min = 0, sec;
        String timeSpeak = "";
        String ahead = "";
        Resources res = context.getResources();
        if (seconds < 0) {
            ahead = context.getString(R.string.audio_ghost_in_front);
        } else {
            ahead = context.getString(R.string.audio_ghost_behind);
        }
        seconds = Math.abs(seconds);

        hours = seconds / 3600;
        min = (seconds % 3600) / 60;
        sec = (seconds % 3600) % 60;

        if (hours > 0) {
            timeSpeak = res.getQuantityString(R.plurals.audio_hours, hours, hours) + " " + res.getQuantityString(R.plurals.audio_minutes, min, min) + " " + res.getQuantityString(R.plurals.audio_seconds, sec, sec) + " " + ahead;
        } else {
            if (min > 0) {
                timeSpeak = res.getQuantityString(R.plurals.audio_minutes, min, min) + " " + res.getQuantityString(R.plurals.audio_seconds, sec, sec) + " " + ahead;
            } else {
                timeSpeak = res.getQuantityString(R.plurals.audio_seconds, sec, sec) + " " + ahead;
            }
        }

        return timeSpeak;
    }

    /**
     * Rounds to one decimal before formatting. For example, 1250 m becomes 1.25 km, and
     * Math.round(12.5) = 13 gives "1.3". With "0.#" a trailing zero is dropped, so 2000 m gives
     * "2", and 1609 m gives 0.99979 miles, which rounds to 1.0 and is spoken as "1". DecimalFormat
     * uses the default locale's decimal separator.
     */
    public static String DistanceLeftSpeak(Context context, int remainingMetres, boolean km) {
        String distanceSpeak = "";

        if (km) {
            DecimalFormat df = new DecimalFormat("0.#");//round to 1 decimal place
            double rounded = Math.round(((float) remainingMetres / 1000) * 10.0) / 10.0;
            distanceSpeak = context.getString(R.string.audio_ghost_kilometers_remaining, df.format(rounded));
        } else {
            DecimalFormat df = new DecimalFormat("0.#");//round to 1 decimal place
            double rounded = Math.round(remainingMetres * 0.000621371192 * 10.0) / 10.0;
            distanceSpeak = context.getString(R.string.audio_ghost_miles_remaining, df.format(rounded));
        }

        return distanceSpeak;
    }
}
