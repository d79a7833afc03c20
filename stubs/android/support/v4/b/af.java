/*
 * Stand-in for the support library's notification builder, kept under its shrunk names
 * (android.support.v4.b.af and af.d), which no registry reached here serves. It holds only the
 * members that WolListenerService calls and hands the work on to android.app.Notification.Builder,
 * leaving out what the running platform does not have.
 */
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class af {

    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Content title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Ticker text. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Content intent, sent when the notification is tapped. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Small icon resource. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Priority, from Jelly Bean on. */
        public d b(int priority) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(priority);
            }
            return this;
        }

        /** Accent colour, from Lollipop on. */
        public d c(int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(color);
            }
            return this;
        }

        /** Lock screen visibility, from Lollipop on. */
        public d d(int visibility) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(visibility);
            }
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return builder.build();
            }
            return builder.getNotification();
        }
    }
}
