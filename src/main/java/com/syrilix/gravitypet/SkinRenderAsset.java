/*
 * Pairs a rendered bitmap with its collision geometry and keeps up to 48 pairs in a process-wide
 * synchronized map, keyed by string, that drops the least recently used pair.
 */
package com.syrilix.gravitypet;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/** 按键缓存渲染好的位图及其碰撞几何（LRU）。 */
final class SkinRenderAsset {
    private static final int CACHE_LIMIT = 48;
    /**
     * Access order is on, so a get refreshes an entry; adding a 49th entry evicts the oldest-used
     * one.
     */
    private static final LinkedHashMap<String, SkinRenderAsset> CACHE =
            new LinkedHashMap<String, SkinRenderAsset>(CACHE_LIMIT, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, SkinRenderAsset> eldest) {
                    return size() > CACHE_LIMIT;
                }
            };

    final Bitmap bitmap; final SkinCollisionGeometry geometry;

    SkinRenderAsset(Bitmap bitmap, SkinCollisionGeometry geometry) {
        this.bitmap = bitmap; this.geometry = geometry;
    }

    /**
     * A null key returns null, and put ignores a null key or asset.
     */
    static synchronized SkinRenderAsset get(String key) {
        return key == null ? null : CACHE.get(key);
    }

    static synchronized void put(String key, SkinRenderAsset asset) {
        if (key != null && asset != null) CACHE.put(key, asset);
    }
}
