/*
 * Enumerates the extra pages, each paired with a fixed text label.
 */
package com.dalvario.kitchen.ui.screens

enum class MorePage(val label: String) {
    Salary("Salary history"),
    Loans("Loans"),
    Prices("Special prices"),
    Lists("Dropdown choices"),
    Excel("Download / Upload Excel"),
}
