/*
 * Renders the started DesignActivity to a PNG for viewing and checks nothing. It builds the
 * activity, drains the main looper, draws the decor view into a bitmap of its own size and writes
 * that bitmap out. The path is relative to the working directory, so the target folder must
 * already exist or the write throws.
 */
package com.bravolix.likey;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: DesignActivity on a phone-sized screen, then writes the screen to
 * target/screen.png and prints its path. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		DesignActivity activity = Robolectric.setupActivity(DesignActivity.class);
		// Runs all queued looper work so layout is finished before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screen.png").getAbsoluteFile();
		try(FileOutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file);
	}
}
