package cc.midetor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;

// Внешние ссылки: перехват intent:// из WebView и открытие ссылок Telegram.

@CapacitorPlugin(name = "ExternalLinks")
public class ExternalLinks extends Plugin {

    // null — ссылку грузит сам WebView; true — intent:// обработан здесь.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // Returning null for every other scheme leaves http, https and the rest to the WebView.
        if (!"intent".equals(url.getScheme())) return null;

        Intent intent;
        try {
            intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return true;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Ссылка не может указывать явный компонент или селектор.
        intent.setComponent(null);
        intent.setSelector(null);

        if (open(intent)) return true;

        // Не открылось: пробуем browser_fallback_url (только http/https и только в том, что
        // принимает ссылки из браузера), затем страницу пакета в магазине.
        String fallback = intent.getStringExtra("browser_fallback_url");
        String pkg = intent.getPackage();
        // The fallback is tried only when its scheme is http or https, ignoring case; a null URL
        // or any other scheme, such as javascript:, leaves web false.
        String scheme = fallback == null ? null : Uri.parse(fallback).getScheme();
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (web && open(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback))
                .addCategory(Intent.CATEGORY_BROWSABLE))) return true;
        // With a target package, the market: URI is tried first and the store's https page only if
        // that fails; with no package nothing more is tried, and true is returned either way.
        if (pkg != null && !open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)))) {
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
        return true;
    }

    @PluginMethod
    public void hasTelegram(PluginCall call) {
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve"));
        JSObject out = new JSObject();
        out.put("ok", probe.resolveActivity(getContext().getPackageManager()) != null);
        call.resolve(out);
    }

    @PluginMethod
    public void openTelegram(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith("tg://")) {
            call.reject("Нет ссылки Telegram");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        JSObject out = new JSObject();
        // A missing handler resolves with opened false rather than rejecting.
        out.put("opened", open(intent));
        call.resolve(out);
    }

    /**
     * Only ActivityNotFoundException is caught; other exceptions from startActivity propagate.
     */
    private boolean open(Intent intent) {
        try {
            getActivity().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
