package cc.midetor.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** 잠금 화면 위 풀스크린 알림. PostAlert.shown 을 빨간 카드로 보여 주고, 탭 액션을 PostAlert로 넘긴다.
 *  '열기'는 필요하면 잠금 해제를 요청한 뒤 앱을 띄운다. */
public class AlertActivity extends Activity {

    static AlertActivity current; // 현재 떠 있는 알림 화면(없으면 null)

    private LinearLayout card;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // API 27 and later use the activity methods for showing over the lock screen and waking
        // the display; older versions need the equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        final AlertCard.Data data = PostAlert.shown;
        // With no alert to show, the screen closes before building anything, so current is never
        // set.
        if (data == null) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xF20D1219);
        card = AlertCard.build(this, data, this::tap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AlertCard.width(this),
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = AlertCard.dp(this, 96);
        root.addView(card, lp);
        setContentView(root);
        // This is set only after the content exists, so render() always finds a built card.
        current = this;
        DriveLog.add(this, "alert.screen");
    }

    /** 같은 카드에 새 데이터를 다시 채운다. */
    void render(AlertCard.Data data) {
        if (card != null) AlertCard.fill(card, data, this::tap);
    }

    private void tap(String kind) {
        final AlertCard.Data data = PostAlert.shown;
        if ("open".equals(kind)) { // 앱을 띄우는 것은 '열기'뿐
            // 잠금 상태면(API 26+) 해제를 요청하고, 해제에 성공하면 앱을 연 뒤 액션을 넘긴다.
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // requestDismissKeyguard exists only from API 26. The return keeps the action from
            // being reported until unlock succeeds. If unlock fails or is cancelled, nothing is
            // reported and the screen stays open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    // This uses the data captured at tap time, not whatever PostAlert.shown holds
                    // when unlock finishes.
                    @Override public void onDismissSucceeded() { openApp(); PostAlert.action(AlertActivity.this, data, kind, "lock"); }
                });
                return;
            }
            openApp();
        }
        // Every kind except "open" is reported here with source "lock", and then the screen
        // closes.
        PostAlert.action(this, data, kind, "lock");
        finish();
    }

    /** MainActivity를 앞으로 올리고 이 화면을 닫는다. */
    private void openApp() {
        startActivity(new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    @Override protected void onDestroy() {
        // Clear this only if it still points here, so a newer alert screen is not unregistered
        // when an older one is destroyed.
        if (current == this) current = null;
        super.onDestroy();
    }
}
