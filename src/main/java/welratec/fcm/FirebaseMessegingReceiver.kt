/*
 * Turns incoming push data messages into a notification with a custom layout, then sends a
 * broadcast so an open screen can refresh. onCreate prepares the channel id, the session settings,
 * one notification builder and the system notification manager. onMessageReceived reads title,
 * body and time from the data map. Only when SessionHelper reports a login and the switch flag is
 * on does it call createNotification and then updateNotificationActivity. The builder is a field
 * reused for every message, so each call must set every option it relies on, which is why sound
 * and vibration are cleared when turned off.
 */
package welratec.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import welratec.btrackparent.MainActivity
import welratec.btrackparent.R
import welratec.extra.Constants
import welratec.global.SessionHelper

class FirebaseMessegingReceiver : FirebaseMessagingService() {

    companion object {
        /**
         * Holds the id of the last notification posted and is overwritten on each post.
         */
        var notify_no = 0
        private const val GCM_GROUP = "gcm_group"
        /**
         * Sends a broadcast carrying only the NOTIFICATION_DATA action and no extras, so any
         * receiver registered for that action decides what to reload.
         */
        internal fun updateNotificationActivity(context: Context) {
            val intent = Intent(Constants.NOTIFICATION_DATA)
            context.sendBroadcast(intent)
        }
    }

    private var channelId: String = ""
    private lateinit var notificationManager: NotificationManager
    private lateinit var notification: NotificationCompat.Builder
    private lateinit var helper: SessionHelper

    override fun onCreate() {
        super.onCreate()
        channelId = getString(R.string.default_notification_channel_id)
        helper = SessionHelper(this)
        // Built once for each service instance and reused by createNotification, so a setting from
        // one message stays in place unless a later call overwrites it.
        notification = NotificationCompat.Builder(applicationContext, channelId)
        notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e("FCM", "Call onMessageReceived\n$remoteMessage")
        // A key missing from the data map gives null, which is passed on unchanged to the
        // notification text.
        val title = remoteMessage.data["title"]
        val message = remoteMessage.data["body"]
        val time = remoteMessage.data["time"]
        // Messages arriving while logged out, or with notifications switched off, are dropped.
        if (helper.checkLogin() && helper.switchState) {
            createNotification(title, message, time)
            updateNotificationActivity(applicationContext)
        }
    }

    private fun createNotification(title: String?, notificationMsg: String?, time: String?) {
        try {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(Constants.OPEN_FROM_NOTIFICATION_BAR, true)
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent and its extras are refreshed, rather than each message getting its
            // own.
            val pIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val vibArray =
                longArrayOf(500, 500, 500, 500, 500)
            // On Android O and later the channel must exist before notify; creating it again with
            // the same id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
                notification.setChannelId(channelId)
            }
            notification.setSmallIcon(R.mipmap.ic_launcher)
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            notification.setTicker("" + applicationContext.getString(R.string.app_name))
            notification.setWhen(System.currentTimeMillis())
            notification.setContentText(notificationMsg)
            // The visible title is always the app name; the message title only appears in the
            // custom view below.
            notification.setContentTitle(getString(R.string.app_name))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.priority = NotificationCompat.PRIORITY_HIGH
            }
            if (helper.isSound) {
                notification.setSound(uri)
            } else {
                notification.setSound(null)
            }
            if (helper.isVibrate) {
                notification.setVibrate(vibArray)
            } else {
                notification.setVibrate(null)
            }
            val expandedView = RemoteViews(packageName, R.layout.lay_notify_view)
            expandedView.setImageViewResource(R.id.iv_appicon, R.drawable.logo)
            expandedView.setTextViewText(R.id.tv_title, title)
            expandedView.setTextViewText(R.id.tv_time, time)
            expandedView.setTextViewText(R.id.tv_msg, notificationMsg)
            notification.setContentIntent(pIntent)
            // Every notification is marked as the summary of the same group.
            notification.setGroupSummary(true)
            notification.setGroup(GCM_GROUP)
            notification.setContent(expandedView)
            notification.setAutoCancel(true)
            // The cast keeps only the low 32 bits of the millisecond clock, so ids can be
            // negative; because ids differ, earlier notifications stay rather than being replaced.
            notify_no = System.currentTimeMillis().toInt()
            notificationManager.notify(notify_no, notification.build())
        } catch (e: Exception) {
            Log.e("Error_in_GCM_service : ", e.message)
        }
    }
}
