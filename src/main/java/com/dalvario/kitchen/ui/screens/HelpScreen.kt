/*
 * Builds a short help guide and shows it as a full-screen page, with content that depends on
 * whether the user is an admin. helpSections assembles HelpSection values in display order,
 * dropping or rewording admin-only parts. HelpScreen renders those sections in a scrolling column
 * below a fixed header bar. Both the system back action and the header's arrow call onClose, and
 * the caller decides how the screen is dismissed.
 */
package com.dalvario.kitchen.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvario.kitchen.ui.grid.excelGreen
import com.dalvario.kitchen.ui.grid.gridLine

/** One section of the guide: a heading, then either plain lines or numbered steps. */
private data class HelpSection(
    val title: String,
    val lines: List<String>,
    val numbered: Boolean = false,
)

/**
 * The short guide. Staff get only the sections and tabs that apply to them.
 */
private fun helpSections(isAdmin: Boolean): List<HelpSection> = buildList {
    /**
     * Only admins get the numbered "Start here" section. It comes first because buildList keeps
     * insertion order, and that order is the order on screen.
     */
    if (isAdmin) {
        add(
            HelpSection(
                "Start here",
                listOf(
                    "Items: add what you make, with its price.",
                    "Merchants and Staff: add the shops and the people who work for you.",
                    "Every morning open Today. During the day fill in Deliveries and Payments.",
                ),
                numbered = true,
            ),
        )
    }
    add(
        HelpSection(
            "Add something",
            listOf(
                "Tap the green + Add at the top. It takes you to the empty row at the bottom.",
                "Type, then press Done on the keyboard. The row is saved when it has what it needs.",
            ),
        ),
    )
    /**
     * For staff the heading becomes "Boxes" and the first line drops out. takeIf yields null when
     * isAdmin is false, and listOfNotNull removes it. Staff therefore see two bullets here and
     * admins see three.
     */
    add(
        HelpSection(
            if (isAdmin) "Change something" else "Boxes",
            listOfNotNull(
                "Tap a box to select it, tap it again to type. ✓ saves, ✕ cancels."
                    .takeIf { isAdmin },
                "A box with a small arrow is a list: tap it and pick.",
                "Grey boxes are worked out for you.",
            ),
        ),
    )
    /**
     * This section always has exactly one line; only its wording changes with the role.
     */
    add(
        HelpSection(
            "More for a row",
            listOf(
                if (isAdmin) {
                    "Tap the number at the left of a row: Print slip, Statement, Pay salary, Give loan, Record loan repayment, Add stock, Delete."
                } else {
                    "Tap the number at the left of a delivery to print its slip."
                },
            ),
        ),
    )
    add(HelpSection("Find", listOf("Search at the top shows only the rows with what you type.")))
    /**
     * This section is for admins only. The "+" joins two literals into a single line, so the
     * section has two lines, not three.
     */
    if (isAdmin) {
        add(
            HelpSection(
                "More",
                listOf(
                    "⋮ at the top right: Salary history, Loans, Special prices, Dropdown choices, " +
                        "Download / Upload Excel, Help, Refresh and Sign out.",
                    "Each opens full screen. ← goes back.",
                ),
            ),
        )
    }
    /**
     * Each pair links a SheetTab to its description. For admins the filter keeps every pair, and
     * for staff it keeps only tabs whose forEmployees is true. Each kept pair is formatted as
     * "label — text". If only Deliveries and Payments had forEmployees set, staff would see two
     * lines here.
     */
    add(
        HelpSection(
            "The tabs at the bottom",
            listOf(
                SheetTab.Today to
                    "this month's money, what to cook, who to collect from, what is running low.",
                SheetTab.Deliveries to "one row for each item sent.",
                SheetTab.Payments to "money received from merchants.",
                SheetTab.Merchants to "the shops you deliver to, and what they owe.",
                SheetTab.Items to "what you make, its price and stock.",
                SheetTab.Staff to "the people who work for you. Pay salary and loans from the row's number.",
            )
                .filter { (tab, _) -> isAdmin || tab.forEmployees }
                .map { (tab, text) -> "${tab.label} — $text" },
        ),
    )
}

/** The app's beginner guide: how to add, change and find things, and what each tab is for. */
@Composable
fun HelpScreen(
    isAdmin: Boolean,
    onClose: () -> Unit,
) {
    // While this screen is composed, the system back gesture is routed to onClose. It does the
    // same thing as the arrow button in the header.
    BackHandler(onBack = onClose)
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        // The status-bar and navigation-bar padding keeps the header and the last lines of text
        // clear of the system bars.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            // The header sits outside the scrolling column, so it stays in place while the guide
            // scrolls.
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onClose,
                    content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") },
                )
                Text("Help", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.sp)
            }
            HorizontalDivider(color = gridLine)

            // rememberScrollState keeps the scroll position across recompositions. The padding is
            // applied after verticalScroll, so it sits inside the scrollable content and scrolls
            // with it.
            Column(
                modifier =
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 18.dp, vertical = 8.dp),
            ) {
                // The section list is rebuilt on each recomposition. It is a small, fixed list
                // that depends only on isAdmin.
                for (section in helpSections(isAdmin)) {
                    Text(
                        section.title,
                        modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp,
                        color = excelGreen,
                        letterSpacing = 0.sp,
                    )
                    section.lines.forEachIndexed { index, line ->
                        Row(
                            modifier = Modifier.padding(bottom = 6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The marker for a numbered section is index + 1, so the first line
                            // shows "1." in green. Other sections show a grey bullet. The fixed
                            // 22dp width lines up the text of every row.
                            Text(
                                if (section.numbered) "${index + 1}." else "•",
                                modifier = Modifier.width(22.dp),
                                color = if (section.numbered) excelGreen else Color(0xFF555555),
                                fontSize = 15.sp,
                                lineHeight = 21.sp,
                            )
                            // weight(1f) gives this text the rest of the row's width, so long
                            // lines wrap beside the marker instead of under it. The font size and
                            // line height match the marker, so the first lines align with Top
                            // alignment.
                            Text(
                                line,
                                modifier = Modifier.weight(1f),
                                color = Color(0xFF1F1F1F),
                                fontSize = 15.sp,
                                lineHeight = 21.sp,
                            )
                        }
                    }
                }
                // This adds space below the last section so its final line does not end flush at
                // the bottom when fully scrolled.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
