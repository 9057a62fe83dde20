package standin;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GPU under Robolectric: a shadow of GLES10 whose glGetIntegerv writes,
 * for GL_MAX_TEXTURE_SIZE, the limit set by -Dgl.maxTextureSize=N. Unset, it writes nothing, as
 * with no GL context.
 */
@Implements(GLES10.class)
public class ShadowGLES10 
{
	@Implementation
	protected static void glGetIntegerv(int pname, int[] params, int offset) 
	{
		String limit = System.getProperty("gl.maxTextureSize");
		if (pname == GLES10.GL_MAX_TEXTURE_SIZE && limit != null) 
		{
			params[offset] = Integer.parseInt(limit);
		}
	}
}
