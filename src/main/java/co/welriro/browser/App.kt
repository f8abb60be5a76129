package co.welriro.browser

import android.app.Application
import android.os.Build
import co.welriro.browser.browser.TabManager
import co.welriro.browser.core.Log
import co.welriro.browser.core.Secrets
import co.welriro.browser.data.Db
import co.welriro.browser.data.Stores
import co.welriro.browser.sync.Sync
import co.welriro.browser.update.Updater
import java.io.File

/**
 * Entry point. Hand-wired singletons, no DI framework.
 */
class App : Application() {
    /**
     * Order matters: each step below may need what the earlier ones set up, so new init calls
     * should go after the ones they depend on.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.init(File(filesDir, "logs"))       // first — everything else logs through it
        Log.info("app", "start 0.1.8 " +
            "(8) android=${Build.VERSION.SDK_INT} " +
            "device=${Build.MANUFACTURER} ${Build.MODEL}")
        Secrets.init(this)
        // TabManager and Sync both receive this instance, so it must exist before either starts.
        stores = Stores(Db.get(this))
        TabManager.init(this, stores)
        Sync.init(this, stores)
        Updater.start(this)
    }

    companion object {
        /**
         * Reading these before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: App
            private set
        lateinit var stores: Stores
            private set
    }
}
