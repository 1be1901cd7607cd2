package com.dalvario.kitchen.ui.viewmodel

import com.dalvario.kitchen.data.model.Product

/** Orders products by applying this comparator to their names. */
fun Comparator<in String>.onProductName(): Comparator<Product> {
    return object : Comparator<Product> {
        override fun compare(a: Product, b: Product): Int {
            // The receiver comparator alone sets case and locale rules for names.
            return this@onProductName.compare(a.name, b.name)
        }
    }
}
