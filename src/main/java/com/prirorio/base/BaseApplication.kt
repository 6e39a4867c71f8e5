/*
 * Registers the app's shared services with the singleton Injector when the application starts.
 * Subclasses must supply constants, the HTTP client and the OAuth manager, and may override the
 * callbacks and broadcaster hooks. Factories that take an injector argument use it to look up
 * other services, as Settings does with Constants under the "constants" key.
 */
package com.prirorio.base

import android.app.Application
import com.prirorio.base.di.Injector
import com.prirorio.base.di.services.Broadcaster
import com.prirorio.base.di.services.Callbacks
import com.prirorio.base.di.services.Constants
import com.prirorio.base.di.services.ContextAccessor
import com.prirorio.base.di.services.Notifications
import com.prirorio.base.di.services.Settings
import com.prirorio.base.di.services.http.HttpClient
import com.prirorio.base.di.services.oauth.OAuthManager

abstract class BaseApplication : Application() {
    
    /**
     * Default hook; override to supply a different Callbacks instance.
     */
    protected open fun createCallbacks() : Callbacks {
        return Callbacks()
    }
    
    /**
     * The default ignores the injector and builds the broadcaster from the application context;
     * overrides can use the injector to fetch dependencies.
     */
    protected open fun createBroadcaster(injector: Injector) : Broadcaster {
        return Broadcaster(applicationContext)
    }
    
    protected abstract fun createConstants() : Constants
    protected abstract fun createHttpClient(injector: Injector) : HttpClient
    protected abstract fun createAuthManager(injector: Injector) : OAuthManager
    
    override fun onCreate() {
        super.onCreate()
        
        Injector.instance.register({
            ContextAccessor(applicationContext)
        })
        Injector.instance.register({
            createConstants()
        })
        Injector.instance.register({
            createCallbacks()
        })
        // Settings fetches Constants by the "constants" key, so the Constants registration sits
        // above this one.
        Injector.instance.register({ injector ->
            Settings(
                applicationContext,
                injector.get<Constants>("constants")
            )
        })
        Injector.instance.register({ injector ->
            createBroadcaster(injector)
        })
        Injector.instance.register({
            Notifications()
        })
        Injector.instance.register({ injector ->
            createHttpClient(injector)
        })
        Injector.instance.register({ injector ->
            createAuthManager(injector)
        })
    }
}
