/*
 * Carries the nullable id returned when a push token is subscribed.
 */
package it.privodex.model.subcribe

data class NewResponseSubscribe(val id: String?)
