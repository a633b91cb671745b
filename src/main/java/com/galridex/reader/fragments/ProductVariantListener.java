/*
 * Callback that passes the product variant a user selected to its listener.
 */
package com.galridex.reader.fragments;

import com.galridex.reader.entities.ProductVariantOld;

public interface ProductVariantListener {
    void onVariantSelected(ProductVariantOld productVariant);
}
