/*
 * Defines the sheet tabs, each with a display label and an employee flag.
 */
package com.dalvario.kitchen.ui.screens

enum class SheetTab(val label: String, val forEmployees: Boolean = false) {
    Today("Today"),
    /**
     * Only Deliveries and Payments set forEmployees; the rest keep the false default.
     */
    Deliveries("Deliveries", true),
    Payments("Payments", true),
    Merchants("Merchants"),
    Items("Items"),
    Staff("Staff"),
}
