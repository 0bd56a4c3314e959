/*
 * Pairs an item id and type with its Android code and a float price.
 */
package com.dalvivio.app.models.data

data class IAPModel (
    var id: Int,
    var type: Int,
    var android_code: String,
    var price: Float
)
