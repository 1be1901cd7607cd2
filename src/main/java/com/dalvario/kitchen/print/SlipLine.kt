/*
 * Holds one printed slip row: item name, quantity, rate and amount.
 */
package com.dalvario.kitchen.print

data class SlipLine(val name: String, val quantity: Int, val price: Double, val amount: Double)
