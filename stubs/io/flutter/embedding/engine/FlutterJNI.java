// Stand-in for the Flutter engine's native interface: the engine is not rebuilt here. It keeps the
// registered texture ids and, like the engine, refuses texture calls while detached.
package io.flutter.embedding.engine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FlutterJNI {
    public volatile boolean attached;
    public final Set<Long> textures = ConcurrentHashMap.newKeySet();

    public boolean isAttached() {
        return attached;
    }

    public void unregisterTexture(long textureId) {
        // Unlike the real FlutterJNI, no main-thread check is made.
        if (!attached) {
            throw new IllegalStateException("Cannot unregister a texture while the engine is detached.");
        }
        textures.remove(textureId);
    }
}
