/*
 * Hosts the app's Compose UI in one activity and chooses between a sign-in form and the sheets,
 * depending on the view model's current user. The screens read the view model's state flows
 * through collectAsState and send most actions back as view-model calls, so user, server address,
 * loading, error and message state all live in the view model. Once signed in, remembered local
 * state picks the tab, the help screen, a full-screen page from the ⋮ menu and the statement
 * dialog. A snackbar host and two dialogs are drawn over whichever of these is showing.
 */
package com.dalvario.kitchen

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.print.printSlip
import com.dalvario.kitchen.ui.PlainKeyboard
import com.dalvario.kitchen.ui.screens.DeliveriesSheet
import com.dalvario.kitchen.ui.screens.ExcelPage
import com.dalvario.kitchen.ui.screens.HelpScreen
import com.dalvario.kitchen.ui.screens.ItemsSheet
import com.dalvario.kitchen.ui.screens.ListsSheet
import com.dalvario.kitchen.ui.screens.LoansSheet
import com.dalvario.kitchen.ui.screens.MerchantsSheet
import com.dalvario.kitchen.ui.screens.MorePage
import com.dalvario.kitchen.ui.screens.PaymentsSheet
import com.dalvario.kitchen.ui.screens.PricesSheet
import com.dalvario.kitchen.ui.screens.SalarySheet
import com.dalvario.kitchen.ui.screens.SheetTab
import com.dalvario.kitchen.ui.screens.StaffSheet
import com.dalvario.kitchen.ui.screens.StatementDialog
import com.dalvario.kitchen.ui.screens.TodaySheet
import com.dalvario.kitchen.ui.screens.rememberExcelTransfer
import com.dalvario.kitchen.ui.theme.DalvarioTheme
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/** The app's one screen: sign-in while signed out, else the sheets. */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same view model instance outlives configuration
     * changes such as rotation, and its state is not lost.
     */
    private val vm: KitchenViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Everything in the app is drawn inside the theme and the PlainKeyboard wrapper, with
            // KitchenApp as the root.
            DalvarioTheme { PlainKeyboard { KitchenApp(vm) } }
        }
    }
}

@Composable
private fun KitchenApp(vm: KitchenViewModel) {
    val user by vm.user.collectAsState()
    // Copied into a plain local because a delegated property cannot be smart-cast; the copy lets
    // SignedIn receive a non-null User.
    val signedIn = user
    // Recomposes whenever the user flow changes, so when it becomes non-null or null the sign-in
    // form and the sheets swap places.
    if (signedIn == null) SignInScreen(vm) else SignedIn(vm, signedIn)
}

@Composable
private fun SignInScreen(vm: KitchenViewModel) {
    val serverUrl by vm.serverUrl.collectAsState()
    val signingIn by vm.signingIn.collectAsState()
    val error by vm.signInError.collectAsState()
    // Follows the view model, so a blank or invalid address shows the default it went back to.
    var address by remember(serverUrl) { mutableStateOf(serverUrl) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Dalvario Kitchen", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Pressing Done sends the typed address to the view model and then reads back whatever
        // serverUrl now holds.
        OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(),
            label = { Text("Server address") }, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { vm.setServer(address); address = vm.serverUrl.value }))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // If the field differs from the stored address, setServer runs before signIn, so the view
        // model holds the typed address by the time sign-in starts.
        Button(
            onClick = {
                if (address != serverUrl) { vm.setServer(address); address = vm.serverUrl.value }
                vm.signIn(email, password)
            },
            enabled = !signingIn,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While signing in, the button is disabled and shows a small spinner, so a second tap
            // cannot start another sign-in.
            if (signingIn) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text("Sign in")
        }
    }
}

@Composable
private fun SignedIn(vm: KitchenViewModel, user: User) {
    val context = LocalContext.current
    val loading by vm.loading.collectAsState()
    val loadError by vm.loadError.collectAsState()
    val message by vm.message.collectAsState()
    val newSlip by vm.newSlip.collectAsState()
    val merchants by vm.merchants.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Admins get every SheetTab, in declaration order; other users get only the tabs marked
    // forEmployees.
    val tabs = SheetTab.entries.filter { user.isAdmin || it.forEmployees }
    // Keyed on the user id, so a different user always starts on their own first tab instead of
    // keeping the previous user's selection.
    var tab by remember(user.id) { mutableStateOf(tabs.first()) }
    // The help screen opens by itself until the view model records that help has been seen. It is
    // keyed per user, so it is checked again after a switch of account.
    var help by remember(user.id) { mutableStateOf(!vm.helpSeen) }
    var page by remember { mutableStateOf<MorePage?>(null) }
    var menu by remember { mutableStateOf(false) }
    var statementFor by remember { mutableStateOf<User?>(null) }

    // Each new message restarts this effect. showSnackbar suspends until the snackbar is dismissed
    // or times out, and only then is the message cleared. If another message arrives first, the
    // effect is cancelled and restarted before clearMessage runs.
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            vm.clearMessage()
        }
    }

    // Taken into a local so that the when below can smart-cast it to a non-null MorePage.
    val more = page
    Box(Modifier.fillMaxSize()) {
        // The order sets priority: help covers everything, then an open ⋮ page, and only otherwise
        // the tabbed sheets.
        when {
            help -> HelpScreen(user.isAdmin) { vm.markHelpSeen(); help = false }
            more != null -> FullPage(more.label, { page = null }) {
                when (more) {
                    MorePage.Salary -> SalarySheet(vm)
                    MorePage.Loans -> LoansSheet(vm)
                    MorePage.Prices -> PricesSheet(vm)
                    MorePage.Lists -> ListsSheet(vm)
                    // The Excel page gets the shared snackbar state, so its messages appear in the
                    // same host as every other message.
                    MorePage.Excel -> ExcelPage(rememberExcelTransfer(vm, snackbar))
                }
            }
            else -> Scaffold(
                topBar = {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(tab.label, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "More") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // Only admins see the MorePage entries. Help, Refresh and Sign out
                                // are offered to everyone.
                                if (user.isAdmin) MorePage.entries.forEach { entry ->
                                    DropdownMenuItem(text = { Text(entry.label) }, onClick = { menu = false; page = entry })
                                }
                                DropdownMenuItem(text = { Text("Help") }, onClick = { menu = false; help = true })
                                DropdownMenuItem(text = { Text("Refresh") }, onClick = { menu = false; vm.refresh() })
                                DropdownMenuItem(text = { Text("Sign out") }, onClick = { menu = false; vm.signOut() })
                            }
                        }
                    }
                },
                bottomBar = {
                    NavigationBar {
                        // Each tab shows only its label, because the icon slot is empty.
                        tabs.forEach { entry ->
                            NavigationBarItem(selected = entry == tab, onClick = { tab = entry },
                                icon = {}, label = { Text(entry.label) })
                        }
                    }
                },
            ) { padding ->
                Column(Modifier.padding(padding).fillMaxSize()) {
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    // A load error appears above the sheet with a Try again button that calls the
                    // same refresh as the menu item.
                    loadError?.let { error ->
                        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = vm::refresh) { Text("Try again") }
                        }
                    }
                    when (tab) {
                        // Today reports a merchant id, which is looked up in the loaded merchants.
                        // If no merchant matches, statementFor stays null and no dialog opens.
                        SheetTab.Today -> TodaySheet(vm) { id -> statementFor = merchants.find { it.id == id } }
                        SheetTab.Deliveries -> DeliveriesSheet(vm, user.isAdmin)
                        SheetTab.Payments -> PaymentsSheet(vm, user.isAdmin)
                        // Merchants hands over the merchant itself, so no lookup is needed.
                        SheetTab.Merchants -> MerchantsSheet(vm) { statementFor = it }
                        SheetTab.Items -> ItemsSheet(vm)
                        SheetTab.Staff -> StaffSheet(vm)
                    }
                }
            }
        }
        // Outside the pages, so a message shows whichever page is open.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }

    // These dialogs are composed after the Box, so they show over any page, the help screen
    // included. Closing one sets its state back to null.
    statementFor?.let { StatementDialog(vm, it) { statementFor = null } }
    // Shown once a delivery has been saved. Print slip prints first and then clears the slip; Not
    // now or dismissing the dialog clears it without printing.
    newSlip?.let { slip ->
        AlertDialog(
            onDismissRequest = vm::clearNewSlip,
            title = { Text("Delivery saved") },
            text = { Text("Print slip ${slip.number} for ${slip.merchantName}?") },
            confirmButton = {
                Button(onClick = { printSlip(context, slip); vm.clearNewSlip() }) { Text("Print slip") }
            },
            dismissButton = { TextButton(onClick = vm::clearNewSlip) { Text("Not now") } },
        )
    }
}

/** A page from the ⋮ menu, full screen, with ← back. */
@Composable
private fun FullPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The system back gesture calls the same onBack as the arrow, which closes the page instead of
    // leaving the activity.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // The page content fills the space under the title row.
        content()
    }
}
