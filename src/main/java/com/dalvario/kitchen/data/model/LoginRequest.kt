package com.dalvario.kitchen.data.model

/** The body of auth/login. */
data class LoginRequest(val email: String, val password: String)
