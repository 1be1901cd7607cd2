package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.User

/** Orders users by applying this comparator to their names. */
fun Comparator<in String>.onUserName(): Comparator<User> {
    return object : Comparator<User> {
        override fun compare(a: User, b: User): Int {
            // The receiver comparator alone sets case and locale rules for names.
            return this@onUserName.compare(a.name, b.name)
        }
    }
}
