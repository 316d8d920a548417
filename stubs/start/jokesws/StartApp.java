package jokesws;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlato.d_originaljokes.MainActivity;
import com.zenlato.d_originaljokes.R;
import com.zenlato.d_originaljokes.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start of the app on this machine, where Robolectric is its host: it starts the replacement of
 * the jokes web service on 127.0.0.1, points the app at it, and launches SplashActivity as the
 * launcher does. It runs the main looper until the splash has opened MainActivity, launches that,
 * prints the jokes its list shows and saves the screen as target/main-screen.png.
 *
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		JokesServer server = JokesServer.start(0);
		System.setProperty("jokes.baseUrl", server.baseUrl());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent next;
		long end = System.currentTimeMillis() + 60000;
		while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("SplashActivity opened nothing");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		View screen = main.getWindow().getDecorView();
		System.out.println(((TextView) main.findViewById(R.id.titleBarText)).getText());
		ListView list = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row != null) {
				View view = list.getAdapter().getView(i, null, list);
				System.out.println("- " + ((TextView) view.findViewById(R.id.jokeContent)).getText()
						+ "  " + ((TextView) view.findViewById(R.id.jokeAuthor)).getText()
						+ "  Pwede " + ((TextView) view.findViewById(R.id.pwedePercent)).getText()
						+ "  Corny " + ((TextView) view.findViewById(R.id.cornyPercent)).getText());
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println("Screen saved in target/main-screen.png");
		server.stop();
	}
}
