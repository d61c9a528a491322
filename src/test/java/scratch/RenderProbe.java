package scratch;

import android.graphics.Bitmap;
import com.solvalio.android.pdfProcess.*;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import java.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderProbe {
  @Test public void probe() throws Exception {
    StandardFontTF.mAssetMgr = RuntimeEnvironment.getApplication().getAssets();
    String path = System.getProperty("pdf");
    PDFDocument doc = new PDFDocument(path, null);
    for (String p : System.getProperty("pages", "0").split(",")) {
      int i = Integer.parseInt(p);
      PDFPage page = doc.getPage(i);
      float scale = Float.parseFloat(System.getProperty("scale", "1"));
      long t = System.currentTimeMillis();
      Bitmap b = page.getBitmap((int) (page.getDisplayWidth() * scale), (int) (page.getDisplayHeight() * scale), true);
      System.out.println("PAGE " + i + " ms " + (System.currentTimeMillis() - t));
      try (FileOutputStream out = new FileOutputStream("/tmp/probe-" + i + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
  }
}
