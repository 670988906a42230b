/*
 * Push token and operating system name sent when subscribing to push.
 */
package it.privodex.model.subcribe

data class SubscribeModel(val token: String, val os: String)
