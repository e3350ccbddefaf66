/*
 * PicassoTools: the project's own helper, not part of Picasso. It is placed in Picasso's package
 * (com.squareup.picasso) so it can reach the package-private memory cache of Picasso 2.5.2.
 */
package com.squareup.picasso;

public class PicassoTools {

    /**
     * Empties the given Picasso's memory cache.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
