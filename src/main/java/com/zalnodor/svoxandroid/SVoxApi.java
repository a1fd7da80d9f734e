/*
 * Wraps a native speech engine that does text-to-speech and grammar-based recognition, and adds an
 * Android speech-recognizer path, both routed over the speaker or a Bluetooth SCO link. A static
 * initializer loads the library and builds the one instance, which getInstance hands out after
 * setting the context and running init. A session runs startSession, then polling sessionReady
 * until the SCO state is known, then setSession, then say2 or a prompt method, then endSession.
 * Static Bluetooth flags are written by notifyBluetoothEnabled and notifyScoEnabled and read by
 * the session methods. Recognizer callbacks and the polling wait loops share volatile fields for
 * running, recording, result and stop requests.
 */
package com.zalnodor.svoxandroid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SVoxApi {
    public static final String SVOX_ABORT = "SVOXABORT";
    public static final String SVOX_NO_RESULT = "<No Result>";
    private static final int ABORT_DELAY = 60000;
    private static final String TAG = "SVoxApi";

    private AudioManager am;
    private volatile boolean inited = false;
    private boolean isSpeaking;
    private Context context;

    private TtsCompleteListener ttsCallback;
    private RecognitionCompleteListener recognizerCallback;

    private static AndroidAudioInputInterface input;
    private static AndroidAudioOutputInterface output;

    private ScoMediaPlayer readyBeep;
    private ScoMediaPlayer errorBeep;

    MediaPlayer readyMPspk;
    MediaPlayer readyMPsko;
    private static boolean btEnabled;
    private static boolean scoConnected;
    private static volatile boolean scoStateReceived;
    private boolean hasFocus = false;

    /**
     * hasFocus is true only after AUDIOFOCUS_GAIN. Every other change, transient losses included,
     * clears it.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener(){

        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG,"onAudioFocusChange " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN){
                hasFocus = true;
            }else{
                hasFocus = false;
            }
        }
    };
    /**
     * The wait loops below read these flags while other threads write them, so they are volatile.
     */
    private AsyncTask<Void, Void, ?> onScoConnectionTask;
    volatile boolean mpPlaying = false;
    volatile boolean userWantsStop = false;

    static private SVoxApi svox = null;

    /**
     * The constructor is private, so only loadGrammar creates these. id holds whatever
     * nativeLoadGrammar returned for the file.
     */
    public static class SvoxGrammar {
        private SvoxGrammar() {
        }

        int           id;
    }

    public interface TtsCompleteListener {
        public void onTtsComplete(String result);
    }

    public interface RecognitionCompleteListener {
        public void onRecognitionComplete(String result);
    }

    static {
        // The native methods below cannot be called until this library is loaded. btEnabled starts
        // true, so the first startSession tries to open SCO.
        System.loadLibrary("svoxapi");

        svox = new SVoxApi();

        btEnabled = true;
        scoConnected = false;
        scoStateReceived = false;
    }

    private SVoxApi() {
    }

    /**
     * Audio focus is requested for the voice-call stream while SCO is on, and for the music stream
     * otherwise or before init has set am.
     */
    public int streamType(){

        if (am == null || !am.isBluetoothScoOn()){
            return AudioManager.STREAM_MUSIC;
        }else{
            return AudioManager.STREAM_VOICE_CALL;
        }
    }

    private static native boolean initializeAsr(int numberOfThreads, int optimizationLevel, String appPath);

    private static native boolean initializeTts(String appPath);

    private static native void nativeSay(String text);

    private static native void nativeStop();

    private static native int nativeLoadGrammar(String grammar);

    private static native int nativeSetActiveRule(String ruleName);

    private static native int nativeDeactivateAllRules();

    private static native void nativeRecognizeAbort();

    private static native void nativeSetActiveGrammar(int grammarId);

    private static native void nativeSetAudioOutput(AndroidAudioOutputInterface output);

    private static native void nativeSetAudioInput(AndroidAudioInputInterface input);

    private static native String nativeRecognize();

    public static String getSvoxInstallDir() {
        Log.w(TAG, "getExternalStorageDirectory=" + Environment.getExternalStorageDirectory().getAbsolutePath());
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "hiway_svox";
    }

    private Map<String, SvoxGrammar> loadedGrammars = new HashMap<String, SVoxApi.SvoxGrammar>();

    /**
     * Synchronized with stop, and a no-op returning true once inited is set. The context must be
     * set first (getInstance does this) because context.getSystemService is called below. Both
     * native initializers always run, since &= on booleans evaluates its right side even after a
     * failure. If either fails, inited stays false and a later call retries.
     */
    public synchronized boolean init() {
        Log.d(TAG,"init() " + inited);

        if (inited)
            return true;

        boolean successful = true;

        Log.d(TAG,"initializeAsr...");
        successful &= initializeAsr(2, 2, getSvoxInstallDir());
        Log.d(TAG,"initializeAsr successful=" + successful);

        Log.d(TAG,"initializeTts...");
        successful &= initializeTts(getSvoxInstallDir());
        Log.d(TAG,"initializeTts successful=" + successful);

        if (!successful) {
            Log.d(TAG,"init() initialize failed");
            return false;
        }

        // output is assigned before the setters run. setAudioOutput also assigns it and registers
        // it with the native side.
        AndroidAudioInputInterface svoxInput = new AndroidAudioInputInterface();
        AndroidAudioOutputInterface svoxOutput = new AndroidAudioOutputInterface();
        output = svoxOutput;
        svoxInput.setAudioSource(MediaRecorder.AudioSource.MIC);
        setAudioInput(svoxInput);
        setAudioOutput(svoxOutput);




        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (am != null) {
            Log.d(TAG, "BT: ============>>>  isBluetoothA2dpOn="+ am.isBluetoothA2dpOn());
            Log.d(TAG, "BT: ============>>>  isBluetoothScoOn="+ am.isBluetoothScoOn());
            Log.d(TAG, "BT: ============>>>  isBluetoothScoAvailableOffCall()="+ am.isBluetoothScoAvailableOffCall());

            // Output starts in non-SCO mode. The SCO state is applied later by setSession or
            // notifyScoEnabled.
            svoxOutput.setScoConnected(false);
            nativeSetAudioOutput(svoxOutput);
            float c_readyBeepVolume = 0.9F;
            readyMPspk = MediaPlayer.create(context, R.raw.beep_ready);
            readyMPspk.setVolume(c_readyBeepVolume, c_readyBeepVolume);
            readyMPsko = MediaPlayer.create(context, R.raw.beep_ready_22);
            readyMPsko.setVolume(c_readyBeepVolume, c_readyBeepVolume);
        }

        if (readyBeep != null) {
            ScoMediaPlayer.release();
        }

        // Each beep gets a speaker clip and an SCO clip, and shares svoxOutput with the native
        // engine.
        readyBeep = new ScoMediaPlayer(context, R.raw.beep_ready, R.raw.beep_ready_22, svoxOutput);
        errorBeep = new ScoMediaPlayer(context, R.raw.beep_error, R.raw.beep_error_22, svoxOutput);
        inited = true;

        return true;
    }

    public void loadAllGrammas(String[] grammas) {
        for (String g: grammas) {
            Log.d(TAG,"loadAllGrammas() " + g);
            loadGrammar(g);
        }
    }

    public void setTtsCompleteListener(TtsCompleteListener listener)
    {
        ttsCallback = listener;
    }

    public void setRecognitionCompleteListener(RecognitionCompleteListener listener)
    {
        recognizerCallback = listener;
    }

    @SuppressWarnings("unused")
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Requests focus, then brings the output's SCO mode in line with the live AudioManager state
     * before speaking. The output is enabled only around the nativeSay call, so later recordings
     * start with it off.
     */
    public void say2(final String str) {
        Log.d(TAG,"say2 str=" + str);

        requestAudioFocus();
        final boolean sco = am.isBluetoothScoOn();
        Log.d(TAG, "Say sco=" + am.isBluetoothScoOn() + " output_bt=" + output.isBtEnabled());
        if (sco != output.isBtEnabled()) {
            output.setScoConnected(sco);
        }
        output.enable(true);
        nativeSay(str);
        output.enable(false);
    }

    /**
     * Polls mpPlaying every 20 ms for at most 1000 ms. For example, a 300 ms clip ends the loop
     * after about 15 sleeps. A longer clip is left playing and the method returns after about one
     * second.
     */
    public void playClip2(MediaPlayer mp) {
        Log.d(TAG, "prompt: clip started");

        mpPlaying = true;
        mp.setVolume(0.9f, 0.9f);
        mp.start();

        mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                mpPlaying = false;
            }
        });

        int waitPlaying = 1000;
        while (mpPlaying && waitPlaying > 0) {
            waitPlaying -= 20;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // ignored
            }
        }

        Log.d(TAG, "prompt: clip ended time="+(1000-waitPlaying));
    }

    /**
     * The start listener is handed to the input object and runs when it signals that capture has
     * begun. It updates the UI first and then plays the ready beep, choosing the SCO player or the
     * speaker clip by the SCO state at that moment. The scoState passed here is the state when the
     * prompt starts.
     */
    public String prompt4_svox(final Runnable notifyUi) {
        Log.d(TAG, "prompt: nativeRecognize");
        requestAudioFocus();
        output.enable(false);

        final boolean scoState = am.isBluetoothScoOn();
        input.setAudioInputStartListener(scoState, new Runnable() {
            @Override
            public void run() {
                notifyUi.run();
                if (am.isBluetoothScoOn()) {
                    readyBeep.playWait();
                } else {
                    playClip2(readyMPspk);
                }
            }
        });

        String result = nativeRecognize();
        Log.d(TAG, "prompt: nativeRecognize return " + result);
        return result;
    }

    /**
     * Returns true only if there is a default adapter, it is enabled, some bonded device either
     * offers the render service or has one of the three audio device classes, and the AudioManager
     * reports SCO usable outside calls. getDefaultAdapter is wrapped because it can throw, and
     * that case yields false.
     */
    public boolean canBluetooth() {

        boolean ret = false;
        BluetoothAdapter mBluetoothAdapter = null;

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch (RuntimeException e) {
            Log.d(TAG, "Cant get default bluetooth adapter ", e);
        }

        if (mBluetoothAdapter != null) {
            boolean hfp = false;
            if (mBluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice pd : pairedDevices) {
                    BluetoothClass bdcl = pd.getBluetoothClass();
                    if (bdcl != null) {
                        int deviceClass = bdcl.getDeviceClass();
                        if (bdcl.hasService(BluetoothClass.Service.RENDER) || // 262144
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || // 1056
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE || // 1032
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) { // 1028
                            hfp = true;
                            break;
                        }
                    }
                }
            }
            ret =  hfp && am.isBluetoothScoAvailableOffCall();
        }
        return ret;
    }

    /**
     * Does nothing before init has created output. Otherwise it sets the SCO mode and re-registers
     * output so the native side sees the change.
     */
    public void setScoConnected(boolean sco) {
        Log.d(TAG, "setScoConnected("+sco+") isBluetoothScoOn()="+am.isBluetoothScoOn()+" isBluetoothA2dpOn()="+am.isBluetoothA2dpOn());

        if (output != null) {
            output.setScoConnected(sco);
            nativeSetAudioOutput(output);
        }
    }

    /**
     * scoStateReceived gates sessionReady. On start it stays false until notifyScoEnabled reports
     * the link state. On stop, or when the manufacturer string matches the checked prefix, no
     * report is awaited, so it is set true at once. The prefix branch also clears btEnabled, which
     * disables SCO for later sessions.
     */
    private void initiateSco(boolean sco) {
        Log.d(TAG, "initiateSco("+sco+") isBluetoothScoOn()="+am.isBluetoothScoOn()+" isBluetoothA2dpOn()="+am.isBluetoothA2dpOn());

        scoStateReceived = false;
        scoConnected = false;
        if (Build.MANUFACTURER.startsWith("LGE")){
            Log.d(TAG, "Disable BT on LG device !!!");
            btEnabled = false;
            scoStateReceived = true;
        } else
        if (sco) {
            am.startBluetoothSco();
        } else {
            am.stopBluetoothSco();
            scoStateReceived = true;
        }
    }

    /**
     * Only records the flag. It takes effect at the next startSession.
     */
    public static void notifyBluetoothEnabled(boolean sco) {
        Log.d(TAG, "notifyBluetoothEnabled "+sco+" svox.inited="+svox.inited);
        btEnabled = sco;
    }

    /**
     * An SCO-up report turns btEnabled back on. The instance is only updated after init, because
     * setScoConnected needs am and output.
     */
    public static void notifyScoEnabled(boolean sco) {
        Log.d(TAG, "notifyScoEnabled "+sco);

        scoStateReceived = true;
        if (sco && !btEnabled) {
            btEnabled = true;
        }
        scoConnected = sco;
        if (svox.inited) {
            svox.setScoConnected(sco);
        }
    }

    /**
     * startSession requests SCO when btEnabled is set, and otherwise stops it, which marks the
     * session ready at once.
     */
    public void startSession() {
        Log.d(TAG, "startSession isBluetoothScoOn()="+am.isBluetoothScoOn()+" isBluetoothA2dpOn()="+am.isBluetoothA2dpOn());
        scoStateReceived = false;
        initiateSco(btEnabled);
    }

    public boolean sessionReady() {
        return scoStateReceived;
    }

    /**
     * Uses the live SCO state for input and the reported scoConnected for output. It re-registers
     * both with the native side and enables output before taking focus.
     */
    public void setSession() {
        Log.d(TAG, "setSession scoConnected="+scoConnected);
        input.setBtEnabled(am.isBluetoothScoOn());
        setAudioInput(input);
        setAudioOutput(output);
        output.enable(true);
        output.setScoConnected(scoConnected);
        requestAudioFocus();
    }

    /**
     * Asks for transient focus on the stream chosen by streamType. The listener updates hasFocus.
     */
    private void requestAudioFocus() {
        try {
            int ret = am.requestAudioFocus(focusChangeListener, streamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.d(TAG, "requestAudioFocus ret="+ret);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Speech and recognition are stopped before SCO is released and focus is given up.
     */
    public void endSession() {
        Log.d(TAG, "endSession");

        stop();
        initiateSco(false);
        try {
            am.abandonAudioFocus(focusChangeListener);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with init. Output is disabled first, then speech is stopped and recognition
     * aborted. Failures are only printed.
     */
    public synchronized void stop() {
        Log.d(TAG,"stop()");
        try {
            output.enable(false);
            nativeStop();
            nativeRecognizeAbort();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Setting userWantsStop ends waitOnAsrResult at its next check, and ends waitOnEndOfSpeech
     * unless that call starts after this flag is set, since it clears the flag on entry.
     * svoxActive picks aborting recognition over stopping speech.
     */
    public void interruptSvox(boolean svoxActive) {
        Log.d(TAG, "interruptSvox "+svoxActive);
        userWantsStop = true;
        try {
            output.enable(false);
            if (svoxActive) {
                nativeRecognizeAbort();
            } else {
                nativeStop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike interruptSvox, this leaves userWantsStop alone, so the wait loops run on until their
     * own exit conditions.
     */
    public void interruptRecognition(boolean svoxActive) {
        Log.d(TAG, "interruptRecognition "+svoxActive);
        if (svoxActive) {
            try {
                nativeRecognizeAbort();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both setters replace the static reference and pass it to the native engine, and the engine
     * uses the one last passed.
     */
    public static void setAudioInput(AndroidAudioInputInterface input) {
        SVoxApi.input = input;
        nativeSetAudioInput(input);
    }

    public static void setAudioOutput(AndroidAudioOutputInterface output) {
        SVoxApi.output = output;
        nativeSetAudioOutput(output);
    }

    public static AndroidAudioOutputInterface getAudioOutput() {
        return output;
    }

    /**
     * Results are cached by file path, so a repeated path returns the same object without a second
     * native load.
     */
    public SvoxGrammar loadGrammar(String filePath) {
        SvoxGrammar grammar = loadedGrammars.get(filePath);
        if (grammar == null) {
            grammar = new SvoxGrammar();

            int grammarId = nativeLoadGrammar(filePath);
            grammar.id = grammarId;
            loadedGrammars.put(filePath, grammar);
            Log.d(TAG, "loaded grammar id=" + grammarId + " grammar=" + filePath);
        }
        return grammar;
    }

    public void setActiveGrammar(SvoxGrammar grammar) {
        nativeSetActiveGrammar(grammar.id);
    }

    /**
     * An unknown name is only logged, but activeGrammar is still set from it. For example,
     * "yes_no" becomes {"yes","no"} for matching in onResults.
     */
    public void setActiveGrammar(String grammarName) {
        SvoxGrammar grammar = loadedGrammars.get(grammarName);
        if (grammar != null) {
            Log.d(TAG,"setActiveGrammar " + grammarName + " id=" + grammar.id);
            setActiveGrammar(grammar);
        } else {
            Log.d(TAG, "UNKNOWN GRAMMAR !!! " + grammarName);
        }
        activeGrammar = grammarName.split("_");
    }

    public void deactivateAllRules() {
        nativeDeactivateAllRules();
    }

    /**
     * The rule name is split on underscores the same way and replaces the words matched in command
     * mode.
     */
    public void setActiveRule(String ruleName) {
        Log.d(TAG, "setActiveRule " + ruleName);
        nativeSetActiveRule(ruleName);
        activeGrammar = ruleName.split("_");
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    /**
     * Returns null when isSvoxInstalled is false or init fails. Later calls replace the context
     * but return at once from init.
     */
    public static SVoxApi getInstance(Context context,  boolean isSvoxInstalled) {

        SVoxApi ret = null;
        if (isSvoxInstalled) {
            svox.setContext(context);

            if (svox.init()) {
                ret = svox;
            }
        }
        return ret;
    }
    ScoMediaPlayer asrReadyBeep = null;
    RecognitionListener asr_listener = new RecognitionListener() {

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onResults(Bundle results) {
            asrRunning = false;
            Log.d("ASR", "onResults");
            ArrayList<String> res = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (res != null && res.size() != 0) {
                // In command mode the first word of a result is compared, ignoring case, with each
                // entry of activeGrammar. For example, with {"yes","no"} the result "Yes please"
                // gives strid "Yes", and asr_result becomes "Yes". With no match asr_result stays
                // null. In free mode it is the whole first result.
                if (asrCommandMode) {
                    // only the first word of the first five results is matched against the active grammar
                    int cnt = 0;
                    for (String r : res) {
                        Log.d("ASR", "   result: > " + r);
                        cnt++;
                        if (r.length() == 0)
                            continue;
                        String strid = r.split(" ", 2)[0];
                        if (cnt == 6)
                            break;

                        for (String id: activeGrammar) {
                            if (strid.equalsIgnoreCase(id)){
                                asr_result = strid;
                                Log.d("ASR","onResults return "+strid);
                                return;
                            }
                        }
                    }
                } else {
                    asr_result = res.get(0);
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("ASR", "onReadyForSpeech");
            if (asrReadyBeep != null) {
                asrReadyBeep.playWait();
            }
        }

            @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("ASR", "onPartialResults");
        }

        @Override
        public void onError(int error) {
            asrRunning = false;

            Log.d("ASR", "onError");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("ASR", "onEndOfSpeech");
            asrRecording = false;
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("ASR", "onEvent");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("ASR", "onBeginningOfSpeech");
        }
    };

    volatile boolean asrRunning = false;
    volatile String asr_result = null;
    private volatile boolean asrRecording = false;
    private boolean asrCommandMode = false;
    String[] activeGrammar= null;

    //if android asr, play ready beep
    public String prompt4(final Runnable startAsr, final Runnable stopAsr) {
        Log.d(TAG,"prompt4: nativeRecognize");
        output.enable(false);
        asrCommandMode = true;
        asrRunning = true;
        asrRecording = true;
        asr_result = null;
        asrReadyBeep = readyBeep;

        startAsr.run();
        waitOnEndOfSpeech(4000, stopAsr);
        waitOnAsrResult(2000);

        Log.d(TAG,"prompt: nativeRecognize return "+asr_result);
        return asr_result;
    }

    /**
     * Free-text mode with a 30000 ms limit. It returns without waiting for results, so the caller
     * reads them with waitOnAsrResult.
     */
    public void startAsrAndWaitForVoice(final Runnable startAsr, final Runnable stopAsr, ScoMediaPlayer p) {

        Log.d("SVoxApi", "startAsr: nativeRecognize");

        asrCommandMode = false;
        asrRunning = true;
        asrRecording = true;
        asr_result = null;
        asrReadyBeep = p;

        startAsr.run();
        waitOnEndOfSpeech(30000, stopAsr);
    }

    /**
     * Clears userWantsStop, then sleeps in 50 ms steps until a stop request, a recognizer error or
     * result, end of speech, or desiredWait. Because 50 divides 1000, a log line is written every
     * second. For example, 4000 ms gives at most 80 sleeps.
     */
    public void waitOnEndOfSpeech(int desiredWait, Runnable stopAsrRecording) {
        int sleepTime = 50;
        int wait = 0;
        userWantsStop = false;
        while (true) {
            if (userWantsStop)
                break;
            if (!asrRunning || !asrRecording || wait >= desiredWait) {
                break;
            }

            if (wait%1000 == 0)
                Log.d(TAG,"waitOnEndOfSpeech waited="+wait);

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                //ignored
            }
            wait += sleepTime;
        }
        // Recording is still marked active only after a timeout or a stop request, and then the
        // caller's runnable stops the recognizer.
        if (asrRecording) {
            stopAsrRecording.run();
        }
        asrRecording = false;
        Log.d(TAG,"waitOnEndOfSpeech: return ");
    }

    /**
     * Returns asr_result as it stands, which is null on timeout, error, or no grammar match.
     * userWantsStop is not cleared here, so a stop asked during waitOnEndOfSpeech ends this wait
     * too.
     */
    public String waitOnAsrResult(int desiredWait) {

        int sleepTime = 50;
        int wait = 0;
        while (true) {
            if (userWantsStop)
                break;
            // asrRunning is cleared only by onResults or onError, so this loop otherwise runs
            // until desiredWait.
            if (!asrRunning || wait >= desiredWait) {
                break;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                //ignored
            }
            wait += sleepTime;
        }
        Log.d(TAG,"waitOnAsrResult: return "+asr_result);
        return asr_result;
    }

    /**
     * The caller must register this listener with its SpeechRecognizer for the prompt methods to
     * see callbacks.
     */
    public RecognitionListener getAsrListener() {
        return asr_listener;
    }
}
