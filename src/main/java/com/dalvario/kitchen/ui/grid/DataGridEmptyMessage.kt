/*
 * Shows one full-width line saying there are no records of the given kind and pointing to + Add.
 * For example, "orders" gives "No orders yet. Tap + Add to add one."
 */
package com.dalvario.kitchen.ui.grid

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The "nothing here yet" message row.
@Composable
internal fun DataGridEmptyMessage(
    records: String,
) {
    Text(
        "No $records yet. Tap + Add to add one.",
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = HeaderInk, fontSize = 13.sp,
        letterSpacing = 0.sp,
    )
}
