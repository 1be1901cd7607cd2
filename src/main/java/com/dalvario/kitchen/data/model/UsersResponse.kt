/*
 * Wraps the JSON object whose users key holds the list of User records.
 */
package com.dalvario.kitchen.data.model

data class UsersResponse(val users: List<User>)
