package cc.midetor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 알림 브로드캐스트를 PostAlert로 넘긴다.
 *  ASK = 경로 질문 응답(PostAlert.answer), 그 외(ACTION) = 알림 버튼 액션(PostAlert.action). */
public class AlertReceiver extends BroadcastReceiver {
    static final String ACTION = "cc.midetor.app.POST_ALERT";
    static final String ASK    = "cc.midetor.app.ROUTE_ASK";

    @Override public void onReceive(Context ctx, Intent in) {
        String act = in.getAction();
        if (ASK.equals(act)) {
            // Route answers go through without checking the shown alert's id.
            PostAlert.answer(ctx, in.getStringExtra("id"), in.getStringExtra("kind"));
        } else {
            // 지금 표시 중인 알림과 id가 같을 때만 반영한다 — 이미 끝난 알림의 탭은 무시.
            String id = in.getStringExtra("id");
            AlertCard.Data shown = PostAlert.shown;
            // A missing id never matches, so the broadcast is ignored. These taps are reported
            // with source "notify".
            if (shown != null && shown.id.equals(id))
                PostAlert.action(ctx, shown, in.getStringExtra("kind"), "notify");
        }
    }
}
