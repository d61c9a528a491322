package scratch;

import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapProbe {
  @Test public void probe() throws Exception {
    Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b); c.drawColor(Color.WHITE);
    c.scale(10, 10);
    int[] row = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    c.drawBitmap(row, 0, 4, 0, 2, 4, 1, false, new Paint());
    for (int x = 0; x < 50; x += 5) System.out.print(Integer.toHexString(b.getPixel(x, 25)) + " ");
    System.out.println();
    for (int y = 0; y < 60; y += 5) System.out.print(Integer.toHexString(b.getPixel(5, y)) + " ");
    System.out.println();
  }
}
