package com.tallario.plugins;

import android.opengl.GLES10;

public class ParamsGetter {
    public static int getMaxTextureSize() {
        int[] params = new int[1];
        // Requires a current GL context on the calling thread; otherwise params[0] stays 0.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, params, 0);
        return params[0];
    }
}
