/*
 * Carries a nullable token string from a token-issuing response.
 */
package it.privodex.model.biometry

data class CheckTokenResponse(val token: String?)
