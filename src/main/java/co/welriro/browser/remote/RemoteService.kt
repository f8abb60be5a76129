/*
 * Runs screen sharing as a foreground service, driven by intents that the companion helpers send
 * to onStartCommand. Listening starts RemoteHost under an ongoing notification. A capture grant
 * becomes a MediaProjection mirrored onto an ImageReader, and tick then polls that reader on the
 * main-looper handler, rescheduling itself about every 125 ms. Each new frame is compared to the
 * last one sent and passed to RemoteHost.sendFrame. stopCapture clears the capturing flag, which
 * ends the tick loop, and releases the display, reader and projection.
 */
package co.welriro.browser.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.WindowManager
import co.welriro.browser.MainActivity
import co.welriro.browser.core.Log
import java.io.ByteArrayOutputStream

/**
 * Foreground service (mediaProjection type — required on API 34+ for getMediaProjection)
 * that owns screen capture: turns the MediaProjection grant into a VirtualDisplay on an
 * ImageReader, throttles to ~8 fps, JPEG-encodes downscaled frames and hands them to
 * [RemoteHost.sendFrame].
 */
class RemoteService : Service() {

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    /**
     * Gates the tick loop: a pending tick that finds this false returns without rescheduling, so
     * the loop dies.
     */
    private var capturing = false
    private var lastSent = 0L
    /**
     * Quarter-scale pixel sample of the last sent frame, compared in tick; nulled on each new
     * capture so its first frame is always sent.
     */
    private var lastPixels: IntArray? = null
    private var sameCount = 0
    /**
     * The tick loop, the projection callback and the virtual display callbacks all run on the main
     * looper, the same thread as onStartCommand, so these fields are touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // startForeground must come promptly after startForegroundService, so the
                // notification goes up before the host starts listening.
                foreground(capturing = false)
                RemoteHost.start(this)
                Log.info(CHANNEL, "service: listening")
            }
            ACTION_CAPTURE -> {
                // Switches to the capturing notification type before startCapture asks for the
                // projection; that order is what getMediaProjection needs.
                foreground(capturing = true)
                // The consent result code and result Intent come from the companion startCapture;
                // a missing code reads as 0.
                val code = intent.getIntExtra("code", 0)
                // API 33 added the typed getParcelableExtra; older releases only have the
                // deprecated untyped form.
                val data = if (Build.VERSION.SDK_INT >= 33)
                    intent.getParcelableExtra("data", Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>("data")
                if (data != null) startCapture(code, data)
                else Log.warn(CHANNEL, "service: capture intent without data")
            }
            ACTION_STOP_CAPTURE -> {
                // Capture stops first; the service then either drops back to the listening
                // notification or leaves the foreground and stops.
                stopCapture()
                // Keep listening only if the host is still enabled.
                if (RemoteStore.hostEnabled) foreground(capturing = false)
                else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            }
            ACTION_STOP -> {
                stopCapture()
                RemoteHost.stop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                Log.info(CHANNEL, "service: stopped")
            }
        }
        // On a sticky restart the system passes a null intent, which matches no branch here and
        // does nothing.
        return START_STICKY
    }

    /**
     * Posts or updates the ongoing notification under NOTIF_ID; its text names the session peer
     * while capturing and falls back to "a helper".
     */
    private fun foreground(capturing: Boolean) {
        ensureChannel(this)
        val open = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = if (capturing)
            "Sharing this screen with ${RemoteHost.session?.name ?: "a helper"}"
        else "Ready for a paired helper"
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Welriro remote help")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Capturing uses the media projection type. Listening uses special use on API 34+ and the
        // manifest-declared types on 29–33. Below 29 the call takes no type.
        if (Build.VERSION.SDK_INT >= 29) {
            val type = if (capturing) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            else if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
            startForeground(NOTIF_ID, note, type)
        } else startForeground(NOTIF_ID, note)
    }

    private fun startCapture(code: Int, data: Intent) {
        // Releases any earlier display, reader and projection, so a second grant replaces the
        // first instead of leaking it.
        stopCapture()
        try {
            val mp = (getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(code, data)
            // Without a projection no frames can flow, so the helper's session is ended with a
            // reason.
            if (mp == null) {
                Log.warn(CHANNEL, "service: no projection")
                RemoteHost.endSession("no screen permission")
                return
            }
            if (Build.VERSION.SDK_INT >= 34) {
                // Ends the session when the system or user stops the projection, so the helper is
                // not left waiting on a frozen screen.
                mp.registerCallback(object : MediaProjection.Callback() {
                    override fun onStop() {
                        Log.info(CHANNEL, "service: projection stopped by the system")
                        RemoteHost.endSession("screen share stopped")
                    }
                }, handler)
            }
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val mb = wm.currentWindowMetrics.bounds
            val fullW = mb.width()
            val fullH = mb.height()
            // Downscale to a ≤1440-wide frame to keep JPEG encoding cheap.
            val scale = if (fullW > 1440) 1440f / fullW else 1f
            // Clearing the low bit keeps both sides even. For example, 2560×1600 scales by 0.5625
            // to 1440×900, and 1080×2401 stays unscaled and becomes 1080×2400.
            val w = (fullW * scale).toInt() and 1.inv()
            val h = (fullH * scale).toInt() and 1.inv()
            val dpi = resources.displayMetrics.densityDpi
            // Two buffers let acquireLatestImage take the newest frame while the other is still
            // being filled.
            val rdr = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
            // AUTO_MIRROR copies the default display's contents into the reader's surface.
            val vd = mp.createVirtualDisplay(
                "welriro-remote", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                rdr.surface, null, handler,
            )
            reader = rdr
            display = vd
            projection = mp
            capturing = true
            lastPixels = null
            // The host gets the full-resolution size, while each frame carries the downscaled
            // image size.
            RemoteHost.onCaptureSize(fullW, fullH)
            Log.info(CHANNEL, "service: capture ${fullW}x$fullH -> ${w}x$h")
            // Starts the loop; later ticks are posted by tick itself.
            handler.post(::tick)
        } catch (e: Exception) {
            Log.error(CHANNEL, "service: capture start failed", e)
            RemoteHost.endSession("capture failed: ${e.message}")
        }
    }

    /** ~8 fps pump: grab the latest frame, JPEG it, send unless it's a repeat. */
    private fun tick() {
        if (!capturing) return
        val rdr = reader ?: return
        val now = System.currentTimeMillis()
        try {
            // Returns the newest frame and drops older ones, or null when nothing new has arrived
            // since the last tick.
            val img = rdr.acquireLatestImage()
            if (img != null) {
                // The finally clause always closes the image; with both buffers held, the reader
                // can hand out no more.
                try {
                    val plane = img.planes[0]
                    // Rows can be padded past the image width. For example, width 1080 with
                    // pixelStride 4 and rowStride 4352 gives 32 bytes, or 8 pixels, of padding.
                    // The bitmap is then 1088 wide, and the padding is cropped off below.
                    val rowPadding = plane.rowStride - plane.pixelStride * img.width
                    val bmp = Bitmap.createBitmap(
                        img.width + rowPadding / plane.pixelStride, img.height, Bitmap.Config.ARGB_8888,
                    )
                    bmp.copyPixelsFromBuffer(plane.buffer)
                    val view = if (rowPadding != 0)
                        Bitmap.createBitmap(bmp, 0, 0, img.width, img.height) else bmp
                    // Cheap change detection on a 1/16 sample to avoid re-encoding static screens.
                    val sample = Bitmap.createScaledBitmap(
                        view, maxOf(1, view.width / 4), maxOf(1, view.height / 4), false,
                    )
                    val small = IntArray(sample.width * sample.height)
                    sample.getPixels(small, 0, sample.width, 0, 0, sample.width, sample.height)
                    // A repeat is skipped only within 2000 ms of the last send, so a static screen
                    // is still resent about every 2 s.
                    val same = lastPixels?.contentEquals(small) == true && (now - lastSent) <= 2000
                    if (same) { sameCount++ } else {
                        val out = ByteArrayOutputStream(200_000)
                        // Quality 55; the 200,000-byte figure is only the stream's starting
                        // capacity, which grows as needed.
                        view.compress(Bitmap.CompressFormat.JPEG, 55, out)
                        RemoteHost.sendFrame(out.toByteArray(), img.width, img.height)
                        lastPixels = small
                        lastSent = now
                        sameCount = 0
                    }
                } finally { img.close() }
            }
        } catch (e: Exception) {
            // A failed frame is logged and skipped; the reschedule below still runs, so the loop
            // continues.
            Log.warn(CHANNEL, "service: frame failed: ${e.message}")
        }
        val spent = System.currentTimeMillis() - now
        // Aims for 125 ms between starts, about 8 fps. For example, 40 ms of work gives an 85 ms
        // delay, and 150 ms of work hits the 20 ms floor.
        handler.postDelayed(::tick, maxOf(20L, 125L - spent))
    }

    private fun stopCapture() {
        // Makes repeated calls harmless once everything has been released.
        if (!capturing && projection == null) return
        capturing = false
        // Each release sits in its own try, so one failure does not stop the rest from being freed
        // and nulled.
        try { display?.release() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { projection?.stop() } catch (_: Exception) {}
        display = null; reader = null; projection = null
        Log.info(CHANNEL, "service: capture stopped")
    }

    override fun onDestroy() { stopCapture(); super.onDestroy() }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "remote"
        /**
         * The connect notification uses 42, so it never replaces this ongoing one.
         */
        const val NOTIF_ID = 41
        private const val ACTION_START = "start"
        private const val ACTION_CAPTURE = "capture"
        private const val ACTION_STOP_CAPTURE = "stop-capture"
        private const val ACTION_STOP = "stop"

        /** Begin listening for paired helpers. */
        fun start(ctx: Context) {
            // Start and capture use startForegroundService because both of those branches call
            // foreground. The stop actions use plain startService.
            ctx.startForegroundService(
                Intent(ctx, RemoteService::class.java).setAction(ACTION_START))
        }

        /** Full stop: end capture, drop the listener. */
        fun stop(ctx: Context) {
            ctx.startService(
                Intent(ctx, RemoteService::class.java).setAction(ACTION_STOP))
        }

        /** Hand the projection consent grant over to the service. */
        fun startCapture(ctx: Context, resultCode: Int, data: Intent) {
            ctx.startForegroundService(
                Intent(ctx, RemoteService::class.java).setAction(ACTION_CAPTURE)
                    .putExtra("code", resultCode)
                    .putExtra("data", data),
            )
        }

        /** Stop recording; the service keeps listening if hosting is still enabled. */
        fun stopCapture(ctx: Context) {
            // Any exception from startService is swallowed, such as a refused start while the app
            // is in the background, so the call is harmless when the service cannot be reached.
            try {
                ctx.startService(
                    Intent(ctx, RemoteService::class.java).setAction(ACTION_STOP_CAPTURE))
            } catch (_: Exception) {}
        }

        /** Tappable heads-up note that a helper is connecting; opens the prompt flow. */
        fun notifyConnect(ctx: Context, name: String) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            ensureChannel(ctx)
            // Extras do not count when PendingIntents are matched, so request code 2, separate
            // from the ongoing note's 1, keeps the "remote" extra from being mixed with that
            // note's intent.
            val open = PendingIntent.getActivity(
                ctx, 2, Intent(ctx, MainActivity::class.java)
                    .putExtra("remote", "connect"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            nm.notify(
                42,
                Notification.Builder(ctx, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_share)
                    .setContentTitle("Remote help")
                    .setContentText("$name wants to see this screen — tap to answer")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build(),
            )
            Log.info(CHANNEL, "host: connect notification posted for $name")
        }

        fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // A channel's importance is set once, when the channel is created, so it is only
            // created if it does not exist yet.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL, "Remote help", NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
            }
        }
    }
}
