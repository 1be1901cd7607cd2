/*
 * Wraps the product list read from a JSON "products" key.
 */
package com.dalvario.kitchen.data.model

data class ProductsResponse(val products: List<Product>)
