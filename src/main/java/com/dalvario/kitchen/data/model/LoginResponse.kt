/*
 * Pairs a login token string with the user it belongs to.
 */
package com.dalvario.kitchen.data.model

data class LoginResponse(
    val token: String,
    val user: User
)
