package com.dalvario.kitchen.print

/** Everything needed to print one delivery slip. */
data class Slip(
    val number: Int,
    val date: String,
    val merchantName: String,
    val merchantPhone: String,
    val lines: List<SlipLine>,
    val total: Double,
    val previousBalance: Double? = null,
    val totalDue: Double? = null,
)
