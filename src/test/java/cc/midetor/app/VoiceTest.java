/*
 * Tests the Voice plugin: downloading a speech model zip from a local HttpServer, resuming with a
 * Range header, and unpacking it into files/vosk under the given name; listening with a grammar,
 * which gives partial and final text; the wake word; and the media button. Words are fed through
 * SpeechService.hear and a phrase is ended with SpeechService.silence, while page.await with a
 * short timeout returning null shows that no event came. A model counts as installed when its
 * folder holds an "ok" file, and private fields are reached through ReflectionHelpers where the
 * plugin exposes no call.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import cc.midetor.host.Page;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

  private HttpServer server;
  /**
   * Holds the Range header of each request in order, with null where a request sent none.
   */
  private final List<String> ranges = new ArrayList<>();

  @After public void close() {
    if (server != null) server.stop(0);
  }

  /** Serves the zip: the first whole answer is cut to `cut` bytes; a Range gets 206 unless ignored. */
  private String serve(byte[] zip, AtomicInteger cut, AtomicBoolean ignoreRange) throws Exception {
    // A Range that is honoured is answered 206 from the byte its digits give, for example
    // "bytes=1500-" gives 1500; any other request gets a 200 up to cut, and getAndSet puts cut
    // back to the full length, so only the first whole answer is short.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String range = ex.getRequestHeaders().getFirst("Range");
      ranges.add(range);
      int from = 0, to = zip.length, code = 200;
      if (range != null && !ignoreRange.get()) {
        from = Integer.parseInt(range.replaceAll("\\D", ""));
        code = 206;
      } else {
        to = cut.getAndSet(zip.length);
      }
      ex.sendResponseHeaders(code, to - from);
      try (OutputStream out = ex.getResponseBody()) { out.write(Arrays.copyOfRange(zip, from, to)); }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/model.zip";
  }

  /**
   * Both entries sit under one top folder, while the download test expects them under
   * vosk/small-ru, so the requested name replaces that folder; the fixed seed gives the same bytes
   * every run.
   */
  private static byte[] zip() throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(b)) {
      z.putNextEntry(new ZipEntry("vosk-model-small-ru/am/final.mdl"));
      byte[] data = new byte[3000];
      new java.util.Random(1).nextBytes(data);
      z.write(data);
      z.putNextEntry(new ZipEntry("vosk-model-small-ru/conf/model.conf"));
      z.write("--sample-frequency=16000\n".getBytes("UTF-8"));
    }
    return b.toByteArray();
  }

  private static File vosk() {
    return new File(ApplicationProvider.getApplicationContext().getFilesDir(), "vosk");
  }

  /**
   * The "ok" file is what marks the folder as an installed model, so the model call can report it
   * without a download.
   */
  private static void installed(String name) throws Exception {
    File dir = new File(vosk(), name);
    dir.mkdirs();
    new File(dir, "ok").createNewFile();
  }

  private static JSONObject data(JSONObject reply) throws Exception {
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.getJSONObject("data");
  }

  /** Hears a word once a microphone is on. */
  private static void say(Page page, String word, double conf) {
    // waitFor repeats hear until it reports the word was taken, so a word said before the
    // microphone is on is not lost.
    page.waitFor(() -> SpeechService.hear(word, conf));
  }

  /**
   * The first answer stops at half the zip, so the download fails as incomplete; the second asks
   * for "bytes=<half>-", gets the rest as 206, and installs the model.
   */
  @Test public void downloadResumesAShortFileAndGivesTheModel() throws Exception {
    byte[] zip = zip();
    String url = serve(zip, new AtomicInteger(zip.length / 2), new AtomicBoolean(false));
    Page page = Page.open();
    String progress = page.listen("Voice", "progress");
    JSONObject options = json("url", url, "name", "small-ru", "bytes", zip.length);

    JSONObject r = page.await(page.post("Voice", "download", options), 5000);
    assertFalse(r.getBoolean("success"));
    assertEquals("Скачалось не целиком", r.getJSONObject("error").getString("message"));
    assertEquals("small-ru", data(page.await(page.post("Voice", "download", options), 5000)).getString("name"));
    assertEquals("bytes=" + zip.length / 2 + "-", ranges.get(1));

    JSONObject last = null;
    // Drains progress events until none arrives within 100 ms and keeps the last, which must show
    // every byte received.
    for (JSONObject e; (e = page.await(progress, 100)) != null; ) last = e.getJSONObject("data");
    assertEquals(zip.length, last.getInt("got"));
    assertEquals(zip.length, last.getInt("total"));
    assertEquals("small-ru", data(page.call("Voice", "model", null)).getString("name"));
    // The unpacked file sits under small-ru, not under the zip's own top folder.
    assertTrue(new File(vosk(), "small-ru/am/final.mdl").isFile());
  }

  /**
   * The server ignores Range: a 10-byte leftover fresh.zip makes the first request ask for
   * "bytes=10-", and the plugin, given a whole 200 answer, still installs the complete model and
   * removes the old one; a name with a path part is rejected.
   */
  @Test public void aWholeAnswerToARangeStartsOverAndABadNameRejects() throws Exception {
    byte[] zip = zip();
    String url = serve(zip, new AtomicInteger(zip.length), new AtomicBoolean(true));
    installed("old");
    try (FileOutputStream f = new FileOutputStream(new File(vosk(), "fresh.zip"))) { f.write(new byte[10]); }
    Page page = Page.open();
    assertEquals("old", data(page.call("Voice", "model", null)).getString("name"));

    data(page.await(page.post("Voice", "download", json("url", url, "name", "fresh", "bytes", zip.length)), 5000));
    assertEquals("bytes=10-", ranges.get(0));
    assertEquals("fresh", data(page.call("Voice", "model", null)).getString("name"));
    assertFalse(new File(vosk(), "old").exists());

    JSONObject r = page.await(page.post("Voice", "download", json("url", url, "name", "../x", "bytes", 1)), 5000);
    assertEquals("Неверное имя модели", r.getJSONObject("error").getString("message"));
  }

  @Test public void listenAsksForTheMicrophoneThenGivesPartialAndFinalText() throws Exception {
    installed("m");
    Page page = Page.open();
    String partials = page.listen("Voice", "partial");
    JSONObject options = json("grammar", new JSONArray().put("поехали").put("стоп"), "maxMs", 8000);
    // A drive service that is already running, which the plugin is expected to restart once the
    // microphone is granted.
    ServiceController<DriveService> drive = Robolectric.buildService(DriveService.class).create().startCommand(0, 1);
    String id = page.post("Voice", "listen", options);
    // The listen call stays pending while the microphone permission is being asked.
    assertNull(page.await(id, 300));
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, page.answerPermissions(true));
    // The running drive service restarts to take the microphone type too.
    assertEquals(DriveService.class.getName(), shadowOf(page.activity.getApplication()).getNextStartedService().getComponent().getClassName());
    drive.destroy();

    say(page, "поехали", 0.9);
    assertEquals("поехали", page.await(partials, 1000).getJSONObject("data").getString("text"));
    SpeechService.silence();
    assertEquals("поехали", data(page.await(id, 2000)).getString("text"));

    // stop ends a phrase with empty text.
    id = page.post("Voice", "listen", options);
    // A word at confidence 0.2 comes out as "[unk]", and stop then ends the phrase with empty
    // text.
    say(page, "шум", 0.2);
    assertEquals("[unk]", page.await(partials, 1000).getJSONObject("data").getString("text"));
    page.call("Voice", "stop", null);
    assertEquals("", data(page.await(id, 2000)).getString("text"));

    // A result still on its way when the page closes is dropped.
    page.post("Voice", "listen", options);
    say(page, "стоп", 0.9);
    // Reaches into SpeechService's static list of listeners and the last one's callback, so a
    // result can arrive after the page is gone.
    List<SpeechService> on = ReflectionHelpers.getStaticField(SpeechService.class, "listening");
    RecognitionListener heard = ReflectionHelpers.getField(on.get(on.size() - 1), "listener");
    page.controller.pause().stop().destroy();
    // The test passes as long as this late result causes no exception.
    heard.onResult("{\"text\":\"стоп\"}");
  }

  @Test public void listenWithoutAModelRejects() throws Exception {
    Page page = Page.open();
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    JSONObject r = page.await(page.post("Voice", "listen", json("grammar", new JSONArray().put("да"))), 2000);
    // Without a model the error carries the reason after the fixed prefix.
    assertEquals("Микрофон не включился: Модель распознавания не скачана", r.getJSONObject("error").getString("message"));
  }

  @Test public void wakeWordWithTheConfidenceOfMapAndNotWhilePlaying() throws Exception {
    installed("m");
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    Page page = Page.open();
    String wakes = page.listen("Voice", "wake");
    // The grammar lists "не мап" before "мап", and a phrase of "не" then "мап" must match the
    // longer one and take the confidence of "мап", 0.6.
    page.call("Voice", "wake", json("on", true, "grammar", new JSONArray().put("не мап").put("мап").put("[unk]")));

    say(page, "не", 0.8);
    SpeechService.hear("мап", 0.6);
    SpeechService.silence();
    JSONObject w = page.await(wakes, 1000).getJSONObject("data");
    assertEquals("не мап", w.getString("text"));
    assertEquals(0.6, w.getDouble("conf"), 1e-9);

    SpeechService.hear("мап", 0.7);
    SpeechService.silence();
    assertEquals(0.7, page.await(wakes, 1000).getJSONObject("data").getDouble("conf"), 1e-9);
    // A word outside the wake phrases ends with no wake event.
    SpeechService.hear("поехали", 0.9);
    SpeechService.silence();
    assertNull(page.await(wakes, 100));

    page.call("Voice", "playing", json("on", true));
    SpeechService.hear("мап", 0.9);
    SpeechService.silence();
    assertNull(page.await(wakes, 100));
    page.call("Voice", "playing", json("on", false));
    // After playing is turned off, "мап" is still ignored until 700 ms more pass on the clock, and
    // only then wakes.
    say(page, "мап", 0.9);
    SpeechService.silence();
    assertNull(page.await(wakes, 100));
    ShadowSystemClock.advanceBy(Duration.ofMillis(700));
    SpeechService.hear("мап", 0.9);
    SpeechService.silence();
    assertNotNull(page.await(wakes, 1000));
  }

  private static Intent key(int code) {
    // Only a key-down event is built, so each intent stands for one press.
    return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  @Test public void mediaButtonGivesOnePressPerPress() throws Exception {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    Page page = Page.open();
    String presses = page.listen("Voice", "button");
    page.call("Voice", "button", json("on", true));
    Object button = ReflectionHelpers.getField(page.activity.getBridge().getPlugin("Voice").getInstance(), "button");
    MediaSession session = ReflectionHelpers.getField(button, "session");
    // The callback is taken from the plugin's own MediaSession through two nested mCallback
    // fields, so a press can be sent without a real session.
    MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");

    assertTrue(cb.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    assertNotNull(page.await(presses, 1000));
    // A second press at the same clock time sends no event; after 800 ms on the clock one press is
    // counted again.
    assertTrue(cb.onMediaButtonEvent(key(KeyEvent.KEYCODE_HEADSETHOOK)));
    assertNull(page.await(presses, 100));
    ShadowSystemClock.advanceBy(Duration.ofMillis(800));
    assertTrue(cb.onMediaButtonEvent(key(KeyEvent.KEYCODE_HEADSETHOOK)));
    assertNotNull(page.await(presses, 1000));

    // Another key is handed on to the system.
    ShadowSystemClock.advanceBy(Duration.ofMillis(800));
    // The call still returns true, yet no press event is sent for this key.
    assertTrue(cb.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_NEXT)));
    assertNull(page.await(presses, 100));

    page.call("Voice", "button", json("on", false));
    // Turning the button off drops the plugin's session.
    assertNull(ReflectionHelpers.getField(button, "session"));
  }
}
