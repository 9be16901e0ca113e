/*
 * Wraps the given content in MaterialTheme with its default colors, typography and shapes.
 */
package com.example.shop.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ShopTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
