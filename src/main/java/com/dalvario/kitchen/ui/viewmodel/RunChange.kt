package com.dalvario.kitchen.ui.viewmodel

/** Runs a mutation then reloads; a signed-out session returns to sign-in. */
suspend fun KitchenViewModel.runChange(work: suspend () -> Unit, done: String? = null): String? = try {
    work()
    // A failed reload is swallowed, so the change still reports success.
    runCatching { reload() }
    done?.let { _message.value = it }
    null
} catch (e: Exception) {
    if (isSignedOut(e)) signOut("Please sign in again.")
    explain(e)
}
