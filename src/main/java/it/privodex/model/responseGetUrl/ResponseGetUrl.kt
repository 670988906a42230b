/*
 * Carries the download URL from the lookup; null means no download.
 */
package it.privodex.model.responseGetUrl

data class ResponseGetUrl(val url: String?)
