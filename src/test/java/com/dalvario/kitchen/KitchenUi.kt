package com.dalvario.kitchen

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvario.kitchen.data.api.ApiClient
import com.dalvario.kitchen.data.api.DalvarioApiService
import com.dalvario.kitchen.data.model.LoginRequest
import com.dalvario.kitchen.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val ADMIN = "admin@kitchen.test"
const val PASSWORD = "admin123"

fun prefs() = ApplicationProvider.getApplicationContext<Context>()
    .getSharedPreferences("dalvario_session", Context.MODE_PRIVATE)

/** Points the app at [url] the way the sign-in screen keeps it: the saved server address. */
fun pointAt(url: String) {
    prefs().edit().putString("server_url", url).commit()
}

/** MainActivity against a fresh stand-in server on this machine, driven as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class KitchenUi {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var server: StubServer
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startServer() {
        server = StubServer.start(0, ADMIN, PASSWORD)
        // ApiClient and the view model factory live as long as the process, and the factory keeps
        // the first Application; each test starts like a new process.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        ApiClient.setBaseUrl(ApiClient.URL_PRODUCTION)
        ApiClient.setAuthToken(null)
        pointAt(server.baseUrl())
        prefs().edit().putBoolean("help_seen", true).commit()
    }

    @After
    fun stopServer() {
        scenario?.close()
        runCatching { server.stop() }
    }

    /** Starts (or restarts) the app. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        ui.waitForIdle()
    }

    fun signIn(email: String = ADMIN, password: String = PASSWORD, launch: Boolean = true) {
        if (launch) launch()
        ui.onNodeWithText("Email").performTextInput(email)
        ui.onNodeWithText("Password").performTextInput(password)
        ui.onNodeWithText("Sign in").performClick()
        settle()
    }

    /** Waits until nothing is loading or saving: no spinner and no progress bar. */
    fun settle() {
        ui.waitUntil("loading ends", 10_000) {
            ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) {
        ui.waitUntil("\"$text\" shows", timeout) {
            ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun tap(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        ui.onNodeWithText(text, substring).performClick()

    /** A tab along the bottom. */
    fun tab(name: String): SemanticsNodeInteraction =
        ui.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** An item of the ⋮ menu. */
    fun menu(item: String) {
        ui.onNodeWithContentDescription("More").performClick()
        tap(item)
    }

    fun back() {
        ui.onNodeWithContentDescription("Back").performClick()
    }

    /** Data that a job needs before it starts, added through the app's API as the admin, on a client of its own. */
    fun <T> seed(work: suspend DalvarioApiService.() -> T): T = runBlocking {
        var token: String? = null
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build())
        }.build()
        val api = Retrofit.Builder().baseUrl(server.baseUrl()).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(DalvarioApiService::class.java)
        token = api.login(LoginRequest(ADMIN, PASSWORD)).token
        api.work()
    }
}
