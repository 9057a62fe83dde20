package game;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import co.elteria.core.AppTagControlConnection;
import co.elteria.core.AppTagControlListener;
import com.tallario.plugins.ParamsGetter;
import standin.Microphone;
import standin.ShadowGLES10;

/**
 * The game's part, which on a device the game engine does: it plays -Dmic=FILE.wav through the
 * microphone stand-in and prints each event that the connection gives its listener, then the
 * largest texture size of the GPU stand-in (-Dgl.maxTextureSize=N).
 * mvn -q test -Dtest=GameExample -Dmic=FILE.wav -Dgl.maxTextureSize=N
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLES10.class)
public class GameExample 
{
	@Test
	public void run() throws Exception 
	{
		Microphone microphone = new Microphone(new File(System.getProperty("mic"))).play();
		AppTagControlConnection connection = new AppTagControlConnection();
		connection.setListener((AppTagControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppTagControlListener.class }, (proxy, method, args) -> 
				{
					System.out.println(method.getName() + (args == null ? "()" : Arrays.toString(args)));
					return null;
				}));
		connection.start();
		Thread.sleep(microphone.millis() + 1000);
		System.out.println("isStarted() " + connection.isStarted());
		connection.stop();
		Thread.sleep(1000);
		System.out.println("isStarted() " + connection.isStarted());
		System.out.println("getMaxTextureSize() " + ParamsGetter.getMaxTextureSize());
	}
}
