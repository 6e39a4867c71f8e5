/*
 * Holds one shared registry of services, keyed first by each service's type and then by a name; an
 * empty name is stored as "default", so both lookups reach the same entry.
 */
package com.prirorio.base.di

class Injector private constructor() {

    private val services = mutableMapOf<String, MutableMap<String, Service>>()

    /**
     * The mapper receives this injector, so it can get services registered earlier. Registering
     * the same type and key again replaces the old service.
     */
    fun register(mapper: (Injector) -> Service, key: String = "") {
        val service = mapper(this)

        if (! services.containsKey(service.type)) {
            services[service.type] = mutableMapOf()
        }

        if (key.isEmpty()) {
            services[service.type]!!["default"] = service
        } else {
            services[service.type]!![key] = service
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T: Service> get(type: String, key: String = "") : T {
        val map = services[type]
        return if (key.isEmpty()) {
            map!!["default"]!!
        } else {
            map!![key]!!
        } as T
    }

    companion object {
        val instance = Injector()
    }
}
