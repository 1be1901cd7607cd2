package com.dalvario.kitchen

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvario.kitchen.data.api.ApiClient
import com.dalvario.kitchen.data.api.DalvarioApiService
import com.dalvario.kitchen.data.model.LoginRequest
import com.dalvario.kitchen.stubs.StubServer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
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
        appCalls(null)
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

    /**
     * On a device a coroutine that called the server goes on in the main thread; Compose's test
     * dispatcher goes on in OkHttp's thread instead, where a WebView can't be made. A test that
     * prints after a call, or acts on what a call reloads, runs the app's calls on the main looper,
     * where waiting for idle also waits for them.
     */
    fun callsOnMainLooper() {
        val main = Handler(Looper.getMainLooper())
        appCalls(object : AbstractExecutorService() {
            override fun execute(command: Runnable) { main.post(command) }
            override fun shutdown() {}
            override fun shutdownNow() = mutableListOf<Runnable>()
            override fun isShutdown() = false
            override fun isTerminated() = false
            override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
        })
    }

    /** Where the app's calls run (null: OkHttp's own threads), with no call left from an earlier test. */
    private fun appCalls(executor: ExecutorService?) {
        val client = ApiClient::class.java.getDeclaredField("okHttpClient\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        val dispatcher = (client.value as OkHttpClient).dispatcher
        listOf("readyAsyncCalls", "runningAsyncCalls").forEach {
            (Dispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.get(dispatcher) as ArrayDeque<*>).clear()
        }
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }.set(dispatcher, executor)
    }

    // The grid, as a person works it.
    val rowMenu = SemanticsMatcher("row menu") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Row menu" }

    /** Types [text] into the grid cell being typed in and saves it with ✓. */
    fun enter(text: String) {
        ui.onNode(hasSetTextAction() and isFocused()).performTextReplacement(text)
        ui.onNodeWithText("✓").performClick()
    }

    /** Opens the actions of the grid row showing [text] from its number, and picks [action]. */
    fun rowAction(text: String, action: String) {
        val y = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        ui.onNode(rowMenu and SemanticsMatcher("row of $text") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .performClick()
        tap(action)
    }

    /** The cell under [column] in the row showing [row] (null: the add row), the grid panned to show it. */
    fun cell(column: String, row: String? = null): SemanticsNodeInteraction {
        while (true) {
            val x = ui.onNodeWithText(column).fetchSemanticsNode().let { it.positionInRoot.x + it.size.width - 1 }
            val y = (row?.let { ui.onNodeWithText(it).fetchSemanticsNode() }
                ?: ui.onAllNodes(rowMenu).fetchSemanticsNodes().last()).boundsInRoot.center.y
            val cell = hasClickAction() and SemanticsMatcher("$column cell") { Offset(x, y) in it.boundsInRoot }
            if (ui.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty()) return ui.onNode(cell)
            ui.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipe(center, center - Offset(80f, 0f), 500) }
        }
    }

    fun type(column: String, row: String? = null, text: String) {
        cell(column, row).performClick()
        cell(column, row).performClick()
        enter(text)
    }

    /** Pans the grid sideways until the column [title]'s header is in full view. */
    fun showColumn(title: String) {
        while (true) {
            val header = ui.onNodeWithText(title).fetchSemanticsNode()
            if (header.boundsInRoot.width >= header.size.width) return
            ui.onNode(hasScrollToIndexAction()).performTouchInput { if (header.positionInRoot.x > 160) swipeLeft() else swipeRight() }
            ui.waitForIdle()
        }
    }

    /** Types [date] into the open date picker and confirms it. */
    fun typeInPicker(date: LocalDate) {
        ui.onNode(hasContentDescription("Switch to text input mode", substring = true)).performClick()
        ui.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(date.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        tap("OK")
    }

    fun clickLabel(label: String?) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    fun rowMenuOf(row: Int) = ui.onNode(hasText("$row") and clickLabel("Row menu"))

    /** The cell of [column] in row [row] (the add row counts on after the rows), found by where it sits. */
    fun cellAt(column: String, row: Int): SemanticsNodeInteraction {
        val x = ui.onNodeWithText(column).fetchSemanticsNode().positionInRoot.x + 1
        val y = rowMenuOf(row).fetchSemanticsNode().boundsInRoot.center.y
        val cells = ui.onAllNodes(hasClickAction() and clickLabel(null))
        return cells[cells.fetchSemanticsNodes().indexOfFirst { Rect(it.positionInRoot, it.size.toSize()).contains(Offset(x, y)) }]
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
