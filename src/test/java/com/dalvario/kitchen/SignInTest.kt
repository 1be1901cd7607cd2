/*
 * Covers the first screen, the server-address field, sign-in for owner, staff and merchant, the
 * help guide and refresh. State is built through seed calls and the app's prefs before or during
 * each test. restart() relaunches with ApiClient reset, so a check after it sees only what the app
 * itself saved.
 */
package com.dalvario.kitchen

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.dalvario.kitchen.data.api.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 to 5: start, server address, sign in and out, help, refresh. */
class SignInTest : KitchenUi() {
    /**
     * The password ravi1234 is the one the staff sign-ins below type; the email can be changed per
     * test.
     */
    private fun addEmployee(email: String = "ravi@kitchen.test") = seed {
        createUser(mapOf("name" to "Ravi", "account_type" to "employee", "email" to email, "password" to "ravi1234"))
    }

    private fun address(url: String) {
        ui.onNodeWithText("Server address").performTextReplacement(url)
        // The address is committed through the keyboard's action, and the UI is left idle before
        // the next check reads it.
        ui.onNodeWithText("Server address").performImeAction()
        ui.waitForIdle()
    }

    /** A restart: a new process has a fresh ApiClient; the saved settings stay. */
    private fun restart() {
        // Clearing the base URL and token first means that whatever shows after launch came from
        // saved settings.
        ApiClient.setBaseUrl(ApiClient.URL_PRODUCTION)
        ApiClient.setAuthToken(null)
        launch()
    }

    @Test
    fun startShowsSignIn() {
        launch()
        ui.onNodeWithText("Sign in").assertIsDisplayed()
        // Before anything is typed, the field already shows the test server's address.
        ui.onNodeWithText(server.baseUrl()).assertIsDisplayed()
    }

    @Test
    fun serverAddressIsKeptAndBlankOrInvalidGoesBackToDefault() {
        launch()
        address("http://localhost:${server.port()}/api")
        restart()
        // The address typed without a trailing slash comes back after the restart with one, so it
        // is stored in that form.
        ui.onNodeWithText("http://localhost:${server.port()}/api/").assertIsDisplayed()
        address("ftp://nowhere")
        // A non-HTTP scheme is refused, and the field falls back to the production address.
        ui.onNodeWithText(ApiClient.URL_PRODUCTION).assertIsDisplayed()
        // Already at the default: the field still shows the address the app goes on using.
        address("kitchen server")
        ui.onNodeWithText(ApiClient.URL_PRODUCTION).assertIsDisplayed()
        address("http://localhost:${server.port()}/api/")
        // A blank address also goes back to the default, and the restart shows that this default
        // is what was saved.
        address("  ")
        restart()
        ui.onNodeWithText(ApiClient.URL_PRODUCTION).assertIsDisplayed()
    }

    @Test
    fun adminSignsInAndTheSessionIsRestoredUntilSignOut() {
        signIn()
        waitFor("Merchants")
        // The owner gets Merchants, already waited for, plus these five tabs.
        listOf("Today", "Deliveries", "Payments", "Items", "Staff").forEach { tab(it).assertExists() }
        restart()
        // No sign-in is needed after the restart: the saved session opens Merchants directly.
        waitFor("Merchants")
        menu("Sign out")
        waitFor("Sign in")
        restart()
        // After sign-out, a restart lands on the sign-in screen, so the saved session was dropped.
        ui.onNodeWithText("Sign in").assertIsDisplayed()
    }

    @Test
    fun staffSeeDeliveriesAndPaymentsOnly() {
        addEmployee()
        // The email is typed with capitals and a trailing space, and sign-in is still expected to
        // work.
        signIn("Ravi@Kitchen.test ", "ravi1234")
        waitFor("Payments")
        tab("Deliveries").assertExists()
        // Staff get only Deliveries and Payments, and Salary history is missing from the More menu
        // too.
        listOf("Today", "Merchants", "Items", "Staff").forEach { tab(it).assertDoesNotExist() }
        ui.onNodeWithContentDescription("More").performClick()
        ui.onNodeWithText("Salary history").assertDoesNotExist()
    }

    @Test
    fun merchantAndWrongPasswordAreTurnedAway() {
        seed {
            createUser(mapOf("name" to "Shop One", "email" to "shop@kitchen.test"))
            // The merchant is made without an account type, and the password is set by a separate
            // call.
            setPassword(getUsers().users.first { it.name == "Shop One" }.id, mapOf("password" to "shop1234"))
        }
        signIn("shop@kitchen.test", "shop1234")
        // Correct credentials for a merchant are refused with a message about who the app is for;
        // the wrong password below gets the general message, and no token is saved.
        waitFor("This app is for the kitchen's owner and staff.")
        ui.onNodeWithText("Password").performTextReplacement("wrong")
        tap("Sign in")
        waitFor("Wrong email or password.")
        assertTrue(prefs().getString("token", null) == null)
    }

    @Test
    fun aRejectedLoginSignsOutWithAMessage() {
        addEmployee()
        signIn("ravi@kitchen.test", "ravi1234")
        waitFor("Payments")
        // Ravi is deactivated on the server while signed in, so the next refresh is rejected and
        // the saved token is removed.
        seed { updateUser(getUsers().users.first { it.name == "Ravi" }.id, mapOf("is_active" to 0)) }
        menu("Refresh")
        waitFor("Please sign in again.")
        assertEquals(null, prefs().getString("token", null))
    }

    @Test
    fun helpShowsOnceThenFromTheMenuAndStaffGetTheShortGuide() {
        // Setting help_seen to false makes the owner's guide open at sign-in.
        prefs().edit().putBoolean("help_seen", false).commit()
        signIn()
        waitFor("Start here")
        listOf("Add something", "Change something", "More for a row", "Find", "More", "The tabs at the bottom")
            .forEach { ui.onNodeWithText(it).assertExists() }
        back()
        waitFor("Merchants")
        settle()
        restart()
        waitFor("Merchants")
        settle()
        // After the guide is closed and the app restarted, it stays away, so closing it was
        // recorded.
        ui.onNodeWithText("Start here").assertDoesNotExist()
        menu("Help")
        waitFor("Start here")
        back()
        menu("Sign out")
        addEmployee()
        // With launch false, the already running app is reused after sign-out.
        signIn("ravi@kitchen.test", "ravi1234", launch = false)
        waitFor("Payments")
        menu("Help")
        waitFor("Boxes")
        ui.onNodeWithText("Start here").assertDoesNotExist()
        // Staff get their own guide, found by "Boxes", without the owner's headings.
        ui.onNodeWithText("Change something").assertDoesNotExist()
    }

    @Test
    fun refreshReloadsAndAFailingLoadShowsItsError() {
        signIn()
        waitFor("Merchants")
        tab("Merchants").performClick()
        seed { createUser(mapOf("name" to "Late Shop")) }
        menu("Refresh")
        waitFor("Late Shop")
        // With the server stopped, refresh must show its error; Try again is tapped while the
        // server is still down, and no recovery is expected.
        server.stop()
        menu("Refresh")
        waitFor("Can't reach the server", substring = true)
        tap("Try again")
    }
}
