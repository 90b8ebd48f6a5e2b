/*
 * Offline speech recognition with Vosk. download() fetches a model zip, resuming a partial file,
 * unpacks it into a directory marked with an "ok" file and deletes everything else, and load()
 * opens that model lazily. listen() runs one grammar-limited phrase session. Its recognizer
 * callbacks, the timeout, stop() and wake checks all run on the single-thread executor bg, so
 * sessions are created and ended in order. A wake-word loop ticks on the main looper and starts or
 * stops a separate wake session depending on phrase sessions, audio focus, calls and model
 * presence.
 */
package cc.midetor.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

// Офлайн-распознавание речи на Vosk. Модель скачивается один раз, дальше
// распознавание идёт без сети. Пока идёт прослушивание, держим AudioFocus.
final class Speech {
    // Частота дискретизации микрофона для Vosk.
    private static final float RATE = 16000.0F;

    /**
     * Each hold(true) reposts unhold, so focus is dropped 25 s after the latest listen start if
     * nothing releases it sooner.
     */
    private static final long HOLD_MS = 25000L;

    private final File root;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can find and cancel the pending auto-release.
     */
    private final Runnable unhold = () -> hold(false);
    /**
     * Guarded by this object's lock in load() and release(); the phrase and wake recognizers both
     * use this model.
     */
    private Model model;
    private String modelName;
    /**
     * Current phrase session, set and cleared on bg; checkWake treats a non-null value as a reason
     * to keep wake listening off.
     */
    private Session session;
    private AudioFocusRequest focus;
    /**
     * Written in hold() and read by checkWake on bg.
     */
    private volatile boolean focused;

    /**
     * Receives bytes written so far and the expected total, on the thread that called download().
     */
    interface Progress {
        void on(long got, long total);
    }

    interface Heard {
        // Промежуточная гипотеза во время произнесения.
        void partial(String text);

        /**
         * Called once per session with the text, or "" when nothing was heard, on cancel, timeout
         * or error, or when a stop() came first.
         */
        void done(String text);

        /**
         * Called only when the recognizer or service cannot be set up; done() does not follow for
         * that request.
         */
        void error(String reason);
    }

    Speech(Context ctx) {
        root = new File(ctx.getFilesDir(), "vosk");
        root.mkdirs();
        audio = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // Имя скачанной модели: каталог с файлом-меткой «ok».
    synchronized String ready() {
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs == null) {
            return null;
        }
        for (File d : dirs) {
            if (new File(d, "ok").exists()) {
                return d.getName();
            }
        }
        return null;
    }

    // Качает zip модели (с докачкой) и распаковывает в vosk/<name>/.
    void download(String url, String name, long bytes, Progress p) throws IOException {
        // Limits the name to characters that cannot form a path separator, so name.zip, name.tmp
        // and name stay directly under root.
        if (!name.matches("[A-Za-z0-9._-]+")) {
            throw new IOException("Неверное имя модели");
        }
        if (name.equals(ready())) {
            return;
        }
        File zip = new File(root, name + ".zip");
        // The length of a partial zip is the resume offset. A file larger than the expected size
        // cannot be a prefix, so it is discarded.
        long have = zip.exists() ? zip.length() : 0;
        if (have > bytes) {
            zip.delete();
            have = 0;
        }
        // When the file is already complete, the network step is skipped and only the size check
        // runs.
        if (have < bytes) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setConnectTimeout(15000);
                con.setReadTimeout(30000);
                if (have > 0) {
                    con.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = con.getResponseCode();
                // A 200 means the server ignored Range and is sending the whole file, so have is
                // reset and the stream opens without append. A 206 is appended after the existing
                // bytes.
                if (code == 200) {
                    have = 0;
                } else if (code != 206) {
                    throw new IOException("Сервер ответил " + code);
                }
                try (InputStream in = con.getInputStream();
                     OutputStream out = new FileOutputStream(zip, have > 0)) {
                    byte[] buf = new byte[65536];
                    int n;
                    long last = 0;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        have += n;
                        // Reports roughly every 1%. For example, with bytes = 50,000,000 the
                        // threshold is 500,000. When resuming, last starts at 0, so the first
                        // chunk reports at once.
                        if (have - last > bytes / 100) {
                            last = have;
                            p.on(have, bytes);
                        }
                    }
                }
            } finally {
                con.disconnect();
            }
        }
        // A short file is kept, so the next call resumes from it.
        if (zip.length() != bytes) {
            throw new IOException("Скачалось не целиком");
        }
        p.on(bytes, bytes);

        // Unpacks into a temporary directory first. Only a finished, renamed directory gets the
        // marker that ready() looks for.
        File tmp = new File(root, name + ".tmp");
        deleteTree(tmp);
        unzip(zip, tmp);
        File dir = new File(root, name);
        // Runs under the same lock as ready() and load(), so they never observe the old directory
        // being removed or the rename in progress.
        synchronized (this) {
            deleteTree(dir);
            if (!tmp.renameTo(dir) || !new File(dir, "ok").createNewFile()) {
                throw new IOException("Не распаковалось");
            }
        }
        zip.delete();
        // Старые модели больше не нужны.
        File[] all = root.listFiles();
        if (all != null) {
            for (File d : all) {
                if (!d.getName().equals(name)) {
                    deleteTree(d);
                }
            }
        }
    }

    // Каталог верхнего уровня архива снимается, чтобы модель лежала прямо в to.
    private static void unzip(File zip, File to) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                int slash = n.indexOf('/');
                if (slash >= 0) {
                    n = n.substring(slash + 1);
                }
                if (n.isEmpty() || n.contains("..")) {
                    continue;
                }
                File f = new File(to, n);
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Creates parents explicitly because an archive may list files without their
                // directory entries.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    int r;
                    // ZipInputStream reads only the current entry, and read returns -1 at its end.
                    while ((r = zin.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                }
            }
        }
    }

    /**
     * Deletes depth-first. listFiles returns null for plain files and missing paths, so they are
     * just deleted, and failures are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File c : kids) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    /**
     * Reuses the open model while the ready name is unchanged; a different name closes the old
     * model before opening the new one.
     */
    private synchronized void load() throws IOException {
        String name = ready();
        if (name == null) {
            throw new IOException("Модель распознавания не скачана");
        }
        if (model != null && name.equals(modelName)) {
            return;
        }
        if (model != null) {
            model.close();
        }
        model = new Model(new File(root, name).getAbsolutePath());
        modelName = name;
    }

    // Слушает одну фразу по грамматике Vosk (JSON-массив слов), не дольше maxMs.
    void listen(JSONArray grammar, int maxMs, Heard heard, int gen) {
        bg.execute(() -> {
            // Ends any wake session and any previous phrase session first; the previous listener
            // gets done("").
            stopWake();
            end(session, null);
            if (gen != this.gen.get()) {
                heard.done("");
                return;
            }
            Session mine;
            try {
                load();
                // Takes focus before the recognizer is built and arms the auto-release.
                hold(true);
                Recognizer rec = new Recognizer(model, RATE, grammar.toString());
                mine = new Session(rec, new SpeechService(rec, RATE), heard);
            } catch (Exception e) {
                heard.error("Микрофон не включился: " + e.getMessage());
                return;
            }
            // Published only after setup succeeded, so end() and checkWake never see a half-built
            // session.
            session = mine;
            RecognitionListener l = new RecognitionListener() {
                @Override
                public void onResult(String hyp) {
                    // A non-empty result ends the phrase at once. Empty results from silence keep
                    // the session listening.
                    String text = field(hyp, "text");
                    if (!text.isEmpty()) {
                        // Callbacks hand work to bg, so end runs on the same thread as listen and
                        // stop; after release() a late result is dropped.
                        onBg(() -> end(mine, text));
                    }
                }

                @Override
                public void onPartialResult(String hyp) {
                    // Partials go straight to the listener on the callback thread and are dropped
                    // once the session is done.
                    String p = field(hyp, "partial");
                    if (!p.isEmpty() && !mine.done) {
                        heard.partial(p);
                    }
                }

                @Override
                public void onFinalResult(String hyp) {
                    // Ends with whatever text the final result holds, possibly "".
                    onBg(() -> end(mine, field(hyp, "text")));
                }

                @Override
                public void onError(Exception e) {
                    onBg(() -> end(mine, ""));
                }

                @Override
                public void onTimeout() {
                    onBg(() -> end(mine, ""));
                }
            };
            // If the service refuses to start, the session ends immediately with "" so the caller
            // still gets done().
            if (!mine.svc.startListening(l)) {
                end(mine, "");
                return;
            }
            // Страховка: микрофон не должен жить дольше срока, даже если Vosk сам
            // не заметит паузу.
            main.postDelayed(() -> onBg(() -> {
                if (!mine.done) {
                    mine.svc.stop();
                }
            }), maxMs);
        });
    }

    /**
     * Ends a session at most once, on bg. The session field is cleared only if it still points at
     * this session, since a newer one may have replaced it.
     */
    private void end(Session mine, String text) {
        if (mine == null || mine.done) {
            return;
        }
        mine.done = true;
        mine.svc.cancel();
        mine.svc.shutdown();
        mine.rec.close();
        if (session == mine) {
            session = null;
        }
        mine.heard.done(text == null ? "" : text);
    }

    /**
     * Incremented by stop() and compared by listen() to drop requests made before the stop.
     */
    private final AtomicInteger gen = new AtomicInteger();

    // Прерывает текущее прослушивание; выполняется в очереди bg после уже
    // запущенного listen.
    void stop() {
        // Incrementing before queueing means a listen already queued but not started sees the new
        // value and skips.
        gen.incrementAndGet();
        bg.execute(() -> end(session, null));
    }

    int generation() {
        return gen.get();
    }

    /**
     * Single thread: listen, end, checkWake, startWake and stopWake never overlap.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();

    // Захват AudioFocus на время прослушивания; сам отпускается через HOLD_MS.
    synchronized void hold(boolean on) {
        main.removeCallbacks(unhold);
        if (on) {
            main.postDelayed(unhold, HOLD_MS);
        }
        if (on == focused) {
            return;
        }
        focused = on;
        if (!on && wakeOn) {
            onBg(this::checkWake);
        }
        // On O and later, one AudioFocusRequest built with the assistant/speech attributes is
        // reused for both request and abandon; older versions use the stream-based calls with no
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focus == null) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attrs).build();
            }
            if (on) {
                audio.requestAudioFocus(focus);
            } else {
                audio.abandonAudioFocusRequest(focus);
            }
        } else if (on) {
            audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            audio.abandonAudioFocus(null);
        }
    }

    // Всё, что трогает микрофон, идёт через один поток bg, так что сессии
    // не пересекаются.
    private void onBg(Runnable r) {
        try {
            bg.execute(r);
        } catch (RejectedExecutionException e) {
            // bg уже остановлен в release().
        }
    }

    interface Wake {
        /**
         * Receives the recognized text and the confidence of the wake word.
         */
        void heard(String text, double conf);
    }

    // Ожидание кодового слова «не мап»: узкая грамматика, слова с уверенностью
    // (поле conf).
    private volatile boolean wakeOn;
    private volatile String wakeGrammar;
    private volatile Wake wakeCb;
    private Session wakeSession;
    private volatile boolean playing;
    private volatile long playedAt;
    /**
     * Poll interval. Polling is what restarts wake listening after a call, a phrase session or a
     * model download.
     */
    private static final long WAKE_TICK_MS = 1500;
    // Сколько ждать после окончания воспроизведения, прежде чем снова
    // принимать кодовое слово.
    private static final long AFTER_PLAY_MS = 600;
    /**
     * Kept as one instance so removeCallbacks can cancel the tick chain.
     */
    private final Runnable wakeTick = this::wakeTick;

    // Включает или выключает ожидание кодового слова.
    void wake(boolean on, String grammar, Wake cb) {
        wakeOn = on;
        if (grammar != null) {
            wakeGrammar = grammar;
        }
        wakeCb = cb;
        main.removeCallbacks(wakeTick);
        if (on) {
            main.post(wakeTick);
        } else {
            onBg(this::stopWake);
        }
    }

    /**
     * Queues a check on bg and reschedules itself only while wake listening is on.
     */
    private void wakeTick() {
        onBg(this::checkWake);
        if (wakeOn) {
            main.postDelayed(wakeTick, WAKE_TICK_MS);
        }
    }

    // На время воспроизведения ожидание кодового слова ставится на паузу.
    void playing(boolean on) {
        playing = on;
        if (!on) {
            playedAt = SystemClock.elapsedRealtime();
        }
        onBg(() -> {
            Session ws = wakeSession;
            if (ws != null && !ws.done) {
                ws.svc.setPause(on);
                if (!on) {
                    ws.svc.reset();
                }
            }
        });
    }

    /**
     * True while in a phone call, in VoIP communication or while ringing.
     */
    private boolean inCall() {
        int m = audio.getMode();
        return m == AudioManager.MODE_IN_CALL || m == AudioManager.MODE_IN_COMMUNICATION
                || m == AudioManager.MODE_RINGTONE;
    }

    /**
     * Any blocker stops the wake session; otherwise a session is started if none exists. Runs on
     * bg.
     */
    private void checkWake() {
        if (!wakeOn || wakeGrammar == null || session != null || focused || inCall()
                || ready() == null) {
            stopWake();
            return;
        }
        if (wakeSession == null) {
            startWake();
        }
    }

    /**
     * setWords(true) makes each result carry a per-word "result" array with "conf", which
     * wakeResult needs. A setup failure just returns, and the next tick retries.
     */
    private void startWake() {
        Session ws;
        try {
            load();
            Recognizer rec = new Recognizer(model, RATE, wakeGrammar);
            rec.setWords(true);
            ws = new Session(rec, new SpeechService(rec, RATE), null);
        } catch (Exception e) {
            return;
        }
        wakeSession = ws;
        // Starts paused if playback is already under way.
        if (playing) {
            ws.svc.setPause(true);
        }
        if (!ws.svc.startListening(new RecognitionListener() {
            @Override
            public void onResult(String hyp) {
                wakeResult(ws, hyp);
            }

            @Override
            public void onFinalResult(String hyp) {
            }

            @Override
            public void onPartialResult(String hyp) {
            }

            @Override
            public void onError(Exception e) {
                // Stops only this session; the next tick starts a fresh one.
                onBg(() -> stopWake(ws));
            }

            @Override
            public void onTimeout() {
            }
        })) {
            stopWake(ws);
        }
    }

    /**
     * Runs on the recognizer callback thread. For example, a result with words "не" (conf 0.8) and
     * "мап" (conf 0.93) reports 0.93. Results are ignored during playback and for 600 ms after it,
     * so with playedAt = 10,000 and now = 10,400 the difference of 400 is too small.
     */
    private void wakeResult(Session ws, String hyp) {
        if (ws.done || playing
                || SystemClock.elapsedRealtime() - playedAt < AFTER_PLAY_MS) {
            return;
        }
        try {
            JSONObject o = new JSONObject(hyp);
            JSONArray r = o.optJSONArray("result");
            if (r == null || r.length() == 0) {
                return;
            }
            JSONObject w0 = r.getJSONObject(0);
            JSONObject w1 = r.length() > 1 ? r.getJSONObject(1) : null;
            // Кодовое слово распознаётся либо парой «не» + «мап», либо одним «мап».
            double conf;
            if ("не".equals(w0.optString("word")) && w1 != null
                    && "мап".equals(w1.optString("word"))) {
                conf = w1.optDouble("conf", 0);
            } else if ("мап".equals(w0.optString("word"))) {
                conf = w0.optDouble("conf", 0);
            } else {
                return;
            }
            Wake cb = wakeCb;
            // Re-checks wakeOn because wake listening may have been turned off after the result
            // was produced.
            if (cb != null && wakeOn) {
                cb.heard(o.optString("text", ""), conf);
            }
        } catch (Exception e) {
            // Неразборчивый результат пропускаем.
        }
    }

    private void stopWake() {
        stopWake(wakeSession);
    }

    /**
     * Same at-most-once teardown as end(), but with no listener to notify.
     */
    private void stopWake(Session ws) {
        if (ws == null || ws.done) {
            return;
        }
        ws.done = true;
        ws.svc.cancel();
        ws.svc.shutdown();
        ws.rec.close();
        if (wakeSession == ws) {
            wakeSession = null;
        }
    }

    /**
     * wakeOn and the tick are cleared at once so no new checks are queued. The cleanup runs on bg
     * after work already queued there. shutdown() lets that work finish but rejects anything
     * posted later.
     */
    void release() {
        wakeOn = false;
        main.removeCallbacks(wakeTick);
        bg.execute(() -> {
            stopWake();
            end(session, null);
            hold(false);
            synchronized (this) {
                if (model != null) {
                    model.close();
                }
                model = null;
            }
        });
        bg.shutdown();
    }

    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    /**
     * Returns the trimmed string under key, or "" if the JSON cannot be parsed or the key is
     * missing.
     */
    private static String field(String hyp, String key) {
        try {
            return new JSONObject(hyp).optString(key, "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * heard is null for wake sessions.
     */
    private static final class Session {
        final Recognizer rec;
        final SpeechService svc;
        final Heard heard;
        /**
         * Set on bg and read on recognizer callback threads and in the timeout check.
         */
        volatile boolean done;

        Session(Recognizer rec, SpeechService svc, Heard heard) {
            this.rec = rec;
            this.svc = svc;
            this.heard = heard;
        }
    }
}
