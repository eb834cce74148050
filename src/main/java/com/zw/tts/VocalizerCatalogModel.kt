/*
 * Holds one catalog entry: a model ID, header name and sku, compared by value.
 */
package com.zw.tts

internal data class VocalizerCatalogModel(
    val modelId: String,
    val headerName: String,
    val sku: String
)
