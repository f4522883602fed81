/*
 * Each property's getter and setter lock the same UserCache instance, so a single read or write is
 * atomic, but reading several fields together is not.
 */
package com.norletor.smartsignin

import android.graphics.Bitmap

import com.norletor.smartsignin.pojo.User

//Keeps the cached user info and profile images.
class UserCache {
  @get:Synchronized
  @set:Synchronized
  var originalProfileImage: Bitmap? = null
  @get:Synchronized
  @set:Synchronized
  var bigProfileImage: Bitmap? = null
  @get:Synchronized
  @set:Synchronized
  var smallProfileImage: Bitmap? = null
  @get:Synchronized
  @set:Synchronized
  var userInfo: User? = null
}
