/*
 * Stand-in for Sceneform's ModelRenderable (Sceneform, a renderer, is not served here). Building
 * one reads the glTF document from its source and checks that it is JSON with a "scenes" list;
 * nothing is drawn. Called members only.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

public class ModelRenderable extends Renderable {
    /** The glTF document the model was built from. */
    public final JSONObject gltf;

    private ModelRenderable(JSONObject gltf) { this.gltf = gltf; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Context context;
        private Uri source;
        private boolean isFilamentGltf;

        public Builder setSource(Context context, Uri source) {
            this.context = context;
            this.source = source;
            return this;
        }

        public Builder setIsFilamentGltf(boolean isFilamentGltf) {
            this.isFilamentGltf = isFilamentGltf;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> result = new CompletableFuture<>();
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                JSONObject gltf = new JSONObject(out.toString("UTF-8"));
                if (!isFilamentGltf || !gltf.has("scenes")) throw new IllegalArgumentException("Not a glTF model: " + source);
                result.complete(new ModelRenderable(gltf));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
            return result;
        }
    }
}
