/*
 * Tests how the bridge opens links outside the WebView: intent: links, their browser fallbacks,
 * store links, and the Telegram calls. Each test registers fake apps through install, and with
 * checkActivities on, a start succeeds only when a registered filter matches. opened reads back
 * the data of the last started activity.
 */
package cc.midetor.app;

import static cc.midetor.host.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import cc.midetor.host.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {

  private Page page;
  private Application app;

  @Before public void open() {
    app = ApplicationProvider.getApplicationContext();
    // With activity checking on, Robolectric throws when no installed activity matches an intent,
    // so links open only through apps registered by install.
    shadowOf(app).checkActivities(true);
    page = Page.open();
  }

  /** An app that opens VIEW links of this scheme (and host, when given). */
  private void install(String pkg, String scheme, String host) {
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    ComponentName c = new ComponentName(pkg, pkg + ".Open");
    pm.addActivityIfNotPresent(c);
    IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addCategory(Intent.CATEGORY_BROWSABLE);
    f.addDataScheme(scheme);
    if (host != null) f.addDataAuthority(host, null);
    // The filter is bound to the fake component, so an intent with a matching scheme resolves to
    // that app.
    pm.addIntentFilterForActivity(c, f);
  }

  private Uri opened() {
    Intent i = shadowOf(page.activity).getNextStartedActivity();
    return i == null ? null : i.getData();
  }

  @Test public void intentLinkOpensTheInstalledAppWithoutItsComponent() {
    install("org.scan", "zxing", null);
    assertTrue(page.activity.getBridge().launchIntent(Uri.parse(
        "intent://scan/#Intent;scheme=zxing;package=org.scan;component=org.evil/.X;end")));
    Intent i = shadowOf(page.activity).getNextStartedActivity();
    assertEquals("zxing://scan/", i.getDataString());
    // The link's component= part is not applied: the started intent has no component, only the
    // zxing data, and it carries the BROWSABLE category.
    assertNull(i.getComponent());
    assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void intentLinkFallsBackToTheUrlThenTheStore() {
    install("com.android.browser", "https", null);
    String link = "intent://x/#Intent;scheme=nope;package=org.scan;S.browser_fallback_url=https%3A%2F%2Fscan.org%2F;end";
    assertTrue(page.activity.getBridge().launchIntent(Uri.parse(link)));
    assertEquals(Uri.parse("https://scan.org/"), opened());

    // No fallback: market:// when a store is there, else the store's web page.
    assertTrue(page.activity.getBridge().launchIntent(Uri.parse("intent://x/#Intent;scheme=nope;package=org.scan;end")));
    // No market handler is installed yet, so the store's web page opens through the https handler.
    assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.scan"), opened());
    install("com.android.vending", "market", null);
    assertTrue(page.activity.getBridge().launchIntent(Uri.parse("intent://x/#Intent;scheme=nope;package=org.scan;end")));
    assertEquals(Uri.parse("market://details?id=org.scan"), opened());

    // A fallback that is not a web address is passed over for the store.
    install("org.zx", "zxing", null);
    assertTrue(page.activity.getBridge().launchIntent(Uri.parse(
        "intent://x/#Intent;scheme=nope;package=org.scan;S.browser_fallback_url=zxing%3A%2F%2Fx;end")));
    // The zxing handler installed just before is not used for the fallback.
    assertEquals(Uri.parse("market://details?id=org.scan"), opened());
  }

  @Test public void otherLinksAreLeftToTheWebView() {
    // launchIntent returns false for a plain https link, which leaves loading to the WebView and
    // starts nothing.
    assertFalse(page.activity.getBridge().launchIntent(Uri.parse("https://localhost/route")));
    assertNull(opened());
  }

  @Test public void telegram() throws Exception {
    assertFalse(page.call("ExternalLinks", "hasTelegram", null).getJSONObject("data").getBoolean("ok"));
    install("org.telegram", "tg", null);
    assertTrue(page.call("ExternalLinks", "hasTelegram", null).getJSONObject("data").getBoolean("ok"));

    JSONObject r = page.call("ExternalLinks", "openTelegram", json("url", "tg://resolve?domain=midetor"));
    assertTrue(r.getJSONObject("data").getBoolean("opened"));
    assertEquals(Uri.parse("tg://resolve?domain=midetor"), opened());

    r = page.call("ExternalLinks", "openTelegram", json("url", "https://t.me/midetor"));
    // openTelegram rejects a URL that is not tg: with "Нет ссылки Telegram" and starts nothing.
    assertFalse(r.getBoolean("success"));
    assertEquals("Нет ссылки Telegram", r.getJSONObject("error").getString("message"));
    assertNull(opened());
  }
}
