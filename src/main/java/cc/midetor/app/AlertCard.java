/*
 * Builds a red rounded card of views that shows a Data's title, an optional subtitle and a row of
 * buttons. build makes the card shell once and then calls fill, and fill can be called again on
 * the same card to swap in new contents. Each button's click passes its kind string to the Tap
 * callback, and width and dp convert sizes to pixels.
 */
package cc.midetor.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** 알림 카드 — 큰 글씨(안내) + 작은 글씨(설명) + 버튼 줄을 빨간 둥근 카드에 그린다. 색은 하드코딩. */
final class AlertCard {
    /** 빨간 카드 배경 (#E5332A). */
    static final int RED = 0xFFE5332A;

    private AlertCard() {}

    /** 데이터(안내/버튼) — id로 현재 표시 중인 알림인지 확인한다. */
    static final class Data {
        final String id;
        final String title;          // 큰 글씨 (안내)
        final String sub;            // 작은 글씨 (설명)
        /**
         * Each entry holds the kind at index 0 and the label at index 1; fill calls isEmpty on
         * this list, so it must not be null.
         */
        final List<String[]> buttons; // {kind, label}
        Data(String id, String title, String sub, List<String[]> buttons) {
            this.id = id; this.title = title; this.sub = sub; this.buttons = buttons;
        }
    }

    interface Tap { void on(String kind); }

    /**
     * Converts dp to whole pixels by rounding; for example, at density 1.5, 14dp becomes 21px and
     * 16dp becomes 24px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    /** 카드 껍데기(빨간 둥근 사각)를 만들고 내용을 채운다. */
    static LinearLayout build(Context c, Data d, Tap tap) {
        final LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        final int p = dp(c, 16), ps = dp(c, 14);
        card.setPadding(p, ps, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(RED); bg.setCornerRadius(dp(c, 20));
        card.setBackground(bg);
        card.setElevation(dp(c, 8));
        fill(card, d, tap);
        return card;
    }

    /** 내용만 다시 채운다(같은 카드 재사용). */
    static void fill(LinearLayout card, Data d, Tap tap) {
        final Context c = card.getContext();
        // Clearing the old children first is what lets fill be reused on a live card without
        // stacking duplicate views.
        card.removeAllViews();
        TextView t = new TextView(c);
        t.setText(d.title); t.setTextColor(0xFFFFFFFF); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(t);
        if (d.sub != null && !d.sub.isEmpty()) {
            TextView s = new TextView(c);
            s.setText(d.sub); s.setTextColor(0xF2FFFFFF); s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            s.setPadding(0, dp(c, 2), 0, 0);
            card.addView(s);
        }
        // With no buttons the card ends after the text, so no empty row or its 12dp top margin is
        // added.
        if (d.buttons.isEmpty()) return;
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = dp(c, 12);
        card.addView(row, rp);
        for (int bi = 0; bi < d.buttons.size(); bi++) {
            // Copied into a final local so that each click listener reports its own button's kind.
            final String kind = d.buttons.get(bi)[0];

            TextView b = new TextView(c);
            b.setText(d.buttons.get(bi)[1]);
            b.setGravity(Gravity.CENTER);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setSingleLine(true);
            // detour = 흰 알약에 빨간 글씨. 그 외 = 반투명 흰 배경에 흰 글씨.
            boolean cta = "detour".equals(kind);
            b.setTextColor(cta ? RED : 0xFFFFFFFF);
            GradientDrawable bd = new GradientDrawable();
            bd.setColor(cta ? 0xFFFFFFFF : 0x38FFFFFF);
            bd.setCornerRadius(dp(c, 14));
            b.setBackground(bd);
            b.setPadding(dp(c, 10), 0, dp(c, 10), 0);
            b.setOnClickListener(v -> tap.on(kind));
            // A width of 0 with weight 1 splits the row evenly, so three buttons each get a third
            // of the space left after the margins.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(c, 50), 1f);
            if (bi > 0) bp.leftMargin = dp(c, 8);
            row.addView(b, bp);
        }
    }

    /** 카드 너비 — 화면 폭에서 24dp를 뺀 값, 최대 480dp. */
    static int width(Context c) {
        // Example: 1080px at density 3.0 gives min(1080 − 72, 1440) = 1008px.
        int wpx = c.getResources().getDisplayMetrics().widthPixels;
        return Math.min(wpx - dp(c, 24), dp(c, 480));
    }
}
