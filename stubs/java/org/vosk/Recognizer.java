// Stand-in for Vosk's Recognizer: it keeps the grammar and the words flag, and turns the words that
// SpeechService hands it into Vosk-shaped hypotheses. It decodes no audio.
package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {

    /** Words of the grammar. */
    private final Set<String> known = new HashSet<>();
    private boolean words;
    private final List<String> heard = new ArrayList<>();
    private final List<Double> conf = new ArrayList<>();

    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        try {
            JSONArray phrases = new JSONArray(grammar);
            for (int i = 0; i < phrases.length(); i++) {
                for (String w : phrases.getString(i).trim().split("\\s+")) known.add(w);
            }
        } catch (JSONException e) {
            throw new IOException("Bad grammar: " + grammar);
        }
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    /** One word of the phrase; outside the grammar it is heard as [unk]. */
    public synchronized void acceptWord(String word, double confidence) {
        heard.add(known.contains(word) ? word : "[unk]");
        conf.add(confidence);
    }

    public synchronized String getPartialResult() {
        return hypothesis("partial", false);
    }

    /** The phrase so far as a result; the next phrase starts empty. */
    public synchronized String getResult() {
        String r = hypothesis("text", words);
        reset();
        return r;
    }

    public synchronized void reset() {
        heard.clear();
        conf.clear();
    }

    private String hypothesis(String key, boolean withWords) {
        try {
            JSONObject o = new JSONObject().put(key, String.join(" ", heard));
            if (withWords && !heard.isEmpty()) {
                JSONArray r = new JSONArray();
                for (int i = 0; i < heard.size(); i++) {
                    r.put(new JSONObject().put("word", heard.get(i)).put("conf", conf.get(i)));
                }
                o.put("result", r);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {}
}
