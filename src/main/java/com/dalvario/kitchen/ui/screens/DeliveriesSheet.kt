package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.print.printSlip
import com.dalvario.kitchen.ui.today
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.grid.showShortDate
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel
import kotlinx.coroutines.launch

@Composable
fun DeliveriesSheet(
    vm: KitchenViewModel,
    isAdmin: Boolean,
) {
    val ctx = LocalContext.current
    val deliveries by vm.deliveries.collectAsState()
    val merchants by vm.merchants.collectAsState()
    val items by vm.items.collectAsState()
    val prices by vm.prices.collectAsState()
    val scope = rememberCoroutineScope()

    // One spreadsheet row per delivered (order, item); an order without items
    // still gets a single line of its own.
    val lines = remember(deliveries) {
        deliveries.flatMap { order ->
            order.items.orEmpty().map { DeliveryLine(order, it) }.ifEmpty { listOf(DeliveryLine(order, null)) }
        }
    }

    // Lines from item-less orders show no item, quantity or rate cells.
    val hasLine: (DeliveryLine) -> Boolean = { it.item != null }

    // Wider screens share up to 80dp between the merchant and item columns.
    val extra = ((LocalConfiguration.current.screenWidthDp - 360).coerceIn(0, 80) / 2).dp

    // At 400dp wide, extra is (400 - 360) / 2 = 20dp, so merchant gets 106dp and item 98dp; at
    // 360dp or less both keep their base width. Amount is quantity × rate, e.g. 3 × 12.5 = 37.5,
    // and blank if either doesn't parse.
    val columns: List<GridColumn<DeliveryLine>> = listOf(
        GridColumn<DeliveryLine>("date", "Date", CellType.Date, 56.dp,
            value = { it.date }, display = ::showShortDate),
        GridColumn("merchant", "Merchant", CellType.Dropdown, 86.dp + extra,
            value = { l -> l.order.userName ?: "" },
            options = { merchants.filter { it.active }.map { m -> m.name }.sorted() }),
        GridColumn("item", "Item", CellType.Dropdown, 78.dp + extra,
            value = { l -> l.item?.productName ?: "" },
            options = { items.filter { it.isAvailable != 0 }.map { i -> i.name }.sorted() },
            editable = hasLine),
        GridColumn("quantity", "Qty", CellType.Number, 36.dp,
            value = { l -> l.item?.let { e -> e.quantity.toString() } ?: "" },
            editable = hasLine),
        GridColumn("amount", "Amount", CellType.ReadOnly, 70.dp,
            money = true,
            value = { l -> plain(if (l.item != null) l.item.subtotal else l.order.totalAmount) },
            computed = { cells ->
                val q = cells["quantity"]?.toDoubleOrNull()
                val r = cells["unitPrice"]?.toDoubleOrNull()
                if (q != null && r != null) plain(q * r) else ""
            }),
        GridColumn("unitPrice", "Rate", CellType.Money, 72.dp,
            // Past line → the price actually charged; new row → resolved live.
            value = { l -> plain(l.item?.unitPrice) },
            editable = hasLine),
    )

    fun rateFor(cells: Map<String, String>): String? {
        val m = merchants.find { it.name == cells["merchant"] } ?: return null
        val p = items.find { it.name == cells["item"] } ?: return null
        val sp = prices.find { it.userId == m.id && it.productId == p.id }
        // A merchant-specific price for this product overrides the product's list price.
        return plain(if (sp != null) sp.customPrice else p.price)
    }

    // An unparsable quantity counts as 0 and fails validation.
    DataGrid(
        rows = lines,
        rowId = { it.id },
        columns = columns,
        records = "deliveries",
        required = listOf("merchant", "item", "quantity"),
        frozenColumns = 2,
        // Only the admin edits an existing delivery in place.
        onEdit = if (isAdmin) {
            { line, changes -> vm.updateDelivery(line.order.id, line.item?.id, changes) }
        } else null,
        onAdd = vm::addDelivery,
        addDefaults = { mapOf("date" to today()) },
        onAddCellChanged = { cells, key ->
            if (key == "merchant" || key == "item") {
                if (!isAdmin) {
                    // Re-price from the MERCHANT'S card. loadPricesOf
                    // suspends, so guard the write against the selection having
                    // changed meanwhile and let it clear while loading or when
                    // no merchant/product is picked.
                    cells.remove("unitPrice")
                    // Snapshot of the selection taken before the coroutine starts; comparing it
                    // with the live cells after loading detects a merchant or item change made
                    // meanwhile.
                    val picked = cells["merchant"] to cells["item"]
                    merchants.find { it.name == picked.first }?.takeIf { !picked.second.isNullOrBlank() }
                        ?.let { m ->
                            scope.launch {
                                // A false result from loadPricesOf leaves the rate cleared, as it
                                // was removed before the launch.
                                if (vm.loadPricesOf(m) && picked == (cells["merchant"] to cells["item"])) {
                                    // Reads the view model's current item list rather than the
                                    // value captured at composition, since the lookup runs after a
                                    // suspension.
                                    vm.items.value.find { it.name == picked.second }
                                        ?.let { p -> cells["unitPrice"] = plain(vm.rateFor(m, p)) }
                                }
                            }
                        }
                } else {
                    // When merchant or item has no match, rateFor gives null and the existing rate
                    // is kept, unlike the non-admin path, which clears it.
                    rateFor(cells)?.let { cells["unitPrice"] = it }
                }
            }
        },
        canAdd = { cells ->
            cells["merchant"]?.isNotBlank() == true && cells["item"]?.isNotBlank() == true &&
                (cells["quantity"]?.toDoubleOrNull() ?: 0.0) > 0
        },
        // Print slip on every row; admins can also delete the line, falling
        // back to deleting the whole delivery.
        actions = { line, _ ->
            listOfNotNull(
                RowAction("Print slip") {
                    printSlip(ctx, vm.slipFor(line.order))
                    null
                },
                if (isAdmin) RowAction(
                    "Delete",
                    danger = true,
                    confirm = "Delete this delivery row? The merchant's balance goes down by its amount.",
                ) {
                    val err =
                        if (line.item != null) vm.deleteDeliveryLine(line.order.id, line.item.id) else null
                    // A line with an item goes alone and its result is returned as is; an
                    // item-less line deletes the whole delivery.
                    if (line.item != null) err else vm.deleteDelivery(line.order.id)
                } else null,
            )
        },
    )
}
