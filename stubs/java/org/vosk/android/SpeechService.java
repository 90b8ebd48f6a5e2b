// Stand-in for Vosk's SpeechService, the microphone and the decoder: there is no microphone here,
// so a run or a test hands it the words heard (hear, silence), the way Robolectric's shadows take
// simulated input. While it listens and is not paused, it passes them to its Recognizer and reports
// the hypotheses to its listener on the calling thread.
package org.vosk.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.vosk.Recognizer;

public class SpeechService {

    private static final List<SpeechService> listening = new CopyOnWriteArrayList<>();

    private final Recognizer recognizer;
    private volatile RecognitionListener listener;
    private volatile boolean paused;

    public SpeechService(Recognizer recognizer, float sampleRate) {
        this.recognizer = recognizer;
    }

    /** Simulated input: a word that every listening service hears, with its confidence. Gives
     *  whether a microphone was on to hear it. */
    public static boolean hear(String word, double confidence) {
        boolean on = false;
        for (SpeechService s : listening) {
            RecognitionListener l = s.listener;
            if (l == null) continue;
            on = true;
            if (s.paused) continue;
            s.recognizer.acceptWord(word, confidence);
            l.onPartialResult(s.recognizer.getPartialResult());
        }
        return on;
    }

    /** Simulated pause after a phrase: each listening service reports what it heard. */
    public static void silence() {
        for (SpeechService s : listening) {
            RecognitionListener l = s.listener;
            if (l != null && !s.paused) l.onResult(s.recognizer.getResult());
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (this.listener != null) return false;
        this.listener = listener;
        listening.add(this);
        return true;
    }

    /** Ends listening with the final result. */
    public boolean stop() {
        RecognitionListener l = end();
        if (l == null) return false;
        l.onFinalResult(recognizer.getResult());
        return true;
    }

    /** Ends listening without a result. */
    public boolean cancel() {
        return end() != null;
    }

    public void shutdown() {
        end();
    }

    public void setPause(boolean paused) {
        this.paused = paused;
    }

    /** Drops what was heard of the current phrase. */
    public void reset() {
        recognizer.reset();
    }

    private RecognitionListener end() {
        RecognitionListener l = listener;
        listener = null;
        listening.remove(this);
        return l;
    }
}
