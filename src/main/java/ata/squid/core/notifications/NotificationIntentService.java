package ata.squid.core.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

public class NotificationIntentService extends IntentService {
    public static final String CLEAR_UNREAD = "ata.squid.CLEAR_UNREAD";
    public static final String START_INTENT = "ata.squid.START_INTENT";

    private static final String WAKELOCK_KEY = "NotificationIntentService";

    private static PowerManager.WakeLock mWakeLock;

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static void runIntentInService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        mWakeLock.acquire();

        intent.setClassName(context, NotificationIntentService.class.getCanonicalName());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(CLEAR_UNREAD)) {
                NotificationUtils.clearUnreadCountForType(getApplicationContext(), intent.getIntExtra("type", 0));
            } else if (intent.getAction().equals(START_INTENT)) {
                SquidApplication application = (SquidApplication) getApplication();
                String batchId = intent.getStringExtra("batch_id");
                if (batchId != null) {
                    SquidApplication.sharedApplication.pushNotificationManager.acknowledge(Integer.parseInt(batchId), LocalNotification.ACKNOWLEDGEMENT_TYPE);
                }

                int type = intent.getIntExtra("type", 0);

                // Track opening of notification
                new NotificationMetricsRepository(this).trackNotificationMetric(NotificationEventType.OPEN, type);
                application.metricsManager.pingEvent(type + "-c2dm_open");
                startActivity((Intent) intent.getParcelableExtra("intent"));
            }
        } finally {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }
}
