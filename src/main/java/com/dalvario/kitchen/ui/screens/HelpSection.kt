package com.dalvario.kitchen.ui.screens

/** One group of help topics under a common heading. */
private class HelpSection(
    val title: String,
    val lines: List<String>,
    val numbered: Boolean = false,
)
