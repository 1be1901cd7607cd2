/*
 * Seven constant string keys, one per master list, let every caller name each list with the same
 * spelling.
 */
package com.dalvario.kitchen.ui.viewmodel

/** Master-list keys. */
object Lists {
    const val MERCHANT_TYPE = "merchant_type"
    const val EMPLOYEE_ROLE = "employee_role"
    const val ITEM_CATEGORY = "item_category"
    const val ITEM_UNIT = "item_unit"
    const val PAYMENT_TERMS = "payment_terms"
    const val PAYMENT_MODE = "payment_mode"
    const val AREA = "area"
}
