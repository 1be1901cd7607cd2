package com.dalvario.kitchen.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import com.dalvario.kitchen.data.model.Product
import com.dalvario.kitchen.data.model.SpecialPrice
import com.dalvario.kitchen.data.model.User
import com.dalvario.kitchen.ui.grid.CellType
import com.dalvario.kitchen.ui.grid.DataGrid
import com.dalvario.kitchen.ui.grid.GridColumn
import com.dalvario.kitchen.ui.grid.RowAction
import com.dalvario.kitchen.ui.grid.plain
import com.dalvario.kitchen.ui.viewmodel.KitchenViewModel

/**
 * جدول تسعيرة خاصة لكل تاجر — الجريد الموحّد.
 */
@Composable
fun PricesSheet(vm: KitchenViewModel) {
  val prices by vm.prices.collectAsState()
  val merchants by vm.merchants.collectAsState()
  val items by vm.items.collectAsState()

  // Dropdowns offer only active merchants and available products, sorted by name; editable false
  // locks both on existing rows, so only the special price can change. Normal price follows the
  // chosen item by name, first match wins.
  val columns = listOf<GridColumn<SpecialPrice>>(
    GridColumn("merchant", "Merchant", CellType.Dropdown, width = 132.dp, value = { it.merchantName },
      options = { merchants.filter { u -> u.active }.map(User::name).sorted() }, editable = { false }),
    GridColumn("item", "Item", CellType.Dropdown, width = 132.dp, value = { it.productName },
      options = { items.filter { p -> p.isAvailable != 0 }.map(Product::name).sorted() }, editable = { false }),
    // السعر العادي قراءة فقط — يُسحب من الوحدة المختارة (يتبدّل لحظة تغيير الوحدة)
    GridColumn("price", "Normal price", CellType.ReadOnly, width = 120.dp, value = { plain(it.price) },
      money = true,
      computed = { cells -> plain(items.firstOrNull { p -> p.name == cells["item"] }?.price) }),
    GridColumn("custom_price", "Special price", CellType.Money, width = 120.dp, value = { plain(it.customPrice) }),
  )
  // Rows key on userId-productId, one special price per merchant-item pair. A new row submits only
  // when both dropdowns are set and the special price parses: "12.5" passes, "" or "abc" does not.
  DataGrid(
    rows = prices,
    columns = columns,
    rowId = { "${it.userId}-${it.productId}" },
    canAdd = { cells -> !cells["merchant"].isNullOrBlank() && !cells["item"].isNullOrBlank()
        && cells["custom_price"]?.toDoubleOrNull() != null },
    required = listOf("merchant", "item", "custom_price"),
    onEdit = { row, cells -> vm.updatePrice(row, cells["custom_price"].orEmpty()) },
    onAdd = vm::addPrice,
    actions = { row: SpecialPrice, _ ->
      listOf(
        RowAction("Delete", true, "Remove special price \u2014 the merchant goes back to the normal price.") {
          vm.deletePrice(row)
        }
      )
    },
    records = "special prices",
  )
}
