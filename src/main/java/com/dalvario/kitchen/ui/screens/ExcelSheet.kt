package com.dalvario.kitchen.ui.screens

/**
 * A kind of record that can be moved between the app and a spreadsheet. [label] is the
 * name shown to the user and [slug] identifies the sheet. [canUpload] is false for the
 * dropdown choices, which can only be downloaded.
 */
enum class ExcelSheet(val label: String, val slug: String, val canUpload: Boolean = true) {
    /**
     * fileLabel comes from slug, not label, so Staff gives "Employees" and Salary gives "Salary".
     * Only Lists sets canUpload to false.
     */
    Deliveries("Deliveries", "deliveries"),
    Payments("Payments", "payments"),
    Merchants("Merchants", "merchants"),
    Items("Items", "items"),
    Staff("Staff", "employees"),
    Salary("Salary history", "salary"),
    Loans("Loans", "loans"),
    Prices("Special prices", "prices"),
    Lists("Dropdown choices", "lists", canUpload = false);

    /** The slug with its first letter in upper case, e.g. "Payments" rather than "payments". */
    val fileLabel: String get() = slug.replaceFirstChar { it.uppercase() }
}
