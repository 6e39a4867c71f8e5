/*
 * Mutable holder for a token string, its refresh token and its expiry in epoch milliseconds.
 */
package com.prirorio.base.di.services.oauth

class AccessToken(var value:String?,
                  var refreshToken:String?,
                  var expiration:Long)
