/*
 * Checks that ParamsGetter reports the limit that ShadowGLES10 writes for GL_MAX_TEXTURE_SIZE.
 */
package com.tallario.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowGLES10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES10.class)
public class ParamsGetterTest 
{
	@Test
	public void maxTextureSizeIsTheGpusLimit() 
	{
		System.setProperty("gl.maxTextureSize", "4096");
		try 
		{
			assertEquals(4096, ParamsGetter.getMaxTextureSize());
		} finally 
		{
			// Cleared in finally, so later tests in the same JVM see the property unset and the
			// shadow writes nothing.
			System.clearProperty("gl.maxTextureSize");
		}
	}
}
