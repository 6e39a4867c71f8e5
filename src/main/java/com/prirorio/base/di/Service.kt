/*
 * Base for every injectable service; type is its lookup key in Injector.
 */
package com.prirorio.base.di

abstract class Service {
    abstract val type: String
}
