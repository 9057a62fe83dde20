package com.tallario.plugins;

import android.opengl.GLES10;

public class ParamsGetter {
    public static int getMaxTextureSize() {
        int[] tt = new int[1];
        // Requires a current GL context on the calling thread; otherwise tt[0] stays 0.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, tt, 0);
        return tt[0];
    }
}
