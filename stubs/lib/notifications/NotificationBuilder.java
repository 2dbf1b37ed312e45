// Stand-in for the minified androidx notification builder: builds through the platform builder.
package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

public class NotificationBuilder {
    public final Context context;
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle, contentText;
    public int priority, visibility;
    public PendingIntent contentIntent;
    public String category, channelId;
    private Bitmap largeIcon;

    public NotificationBuilder(Context context) {
        this.context = context;
    }

    public void setLargeIcon(Bitmap icon) {
        largeIcon = icon;
    }

    public Notification build() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        b.setSmallIcon(notification.icon).setContentTitle(contentTitle).setContentText(contentText)
                .setLargeIcon(largeIcon).setContentIntent(contentIntent).setCategory(category)
                .setVisibility(visibility).setPriority(priority);
        for (NotificationAction a : actions) {
            b.addAction(new Notification.Action(a.icon, a.title, a.intent));
        }
        Notification n = b.build();
        n.flags |= notification.flags;
        n.defaults = notification.defaults;
        return n;
    }

    public static CharSequence sanitize(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }
}
