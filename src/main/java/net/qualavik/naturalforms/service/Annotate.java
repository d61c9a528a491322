/*
 * Crops one field's region out of a page image rendered from a document's template and scales it
 * into a drawable. It finds the control on the page whose layout field name matches, decodes just
 * that rectangle from the PNG stored under the form image folder by template id and page id, and
 * resizes it. Any exception, such as an unknown document or page, is printed and turns into a null
 * result. A field name that matches no control also gives null.
 */
package net.qualavik.naturalforms.service;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;

public class Annotate {

    public static BitmapDrawable getBitmapFromForm(Integer documentId, Integer pageId, String fieldName, int width, int height) {
        NFXDocument document = NFXDocument.queryForId(documentId);

        NFXTemplate.Page page;

        try {
            page = NFXTemplate.getPage(pageId);

            float formPageWidth = page.getWidth();
            float formPageHeight = page.getHeight();

            for (NFXTemplate.Control control : NFXTemplate.getPage(pageId).getControls()) {

                // Field names compare case-insensitively, and the first matching control on the
                // page wins.
                if (control.getPageControlLayout().getFieldName().equalsIgnoreCase(fieldName)) {
                    int settingWidth = control.getPageControlLayout().getWidth();
                    int settingHeight = control.getPageControlLayout().getHeight();

                    Bitmap bitmap = ImageUtil.DecodeBitmapRegion(FileUtil.getFormImageFolderPath() + document.getTemplateId() + "/" + pageId + ".png",
                            formPageWidth, formPageHeight,
                            control.getPageControlLayout().getX(), control.getPageControlLayout().getY(),
                            settingWidth, settingHeight);
                    // With no density set, the drawable built below draws the bitmap at its pixel
                    // size instead of rescaling it for the screen.
                    bitmap.setDensity(Bitmap.DENSITY_NONE);

                    float widthScale, heightScale;

                    if (settingWidth >= settingHeight) {
                        widthScale = (float) width / settingWidth;
                        heightScale = (float) height / settingHeight;
                    } else {
                        widthScale = (float) height / settingWidth;
                        heightScale = (float) width / settingHeight;
                    }

                    // scale by the larger of the two ratios
                    float scaleFactor = Math.max(widthScale, heightScale);
                    int scaledWidth = Math.round(settingWidth * scaleFactor);
                    int scaledHeight = Math.round(settingHeight * scaleFactor);

                    // Scaling uses no filtering, so pixels are sampled without smoothing.
                    BitmapDrawable scaledBitmapDrawable = new BitmapDrawable(NaturalFormsApplication.GetInstance().getResources(), Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false));

                    return scaledBitmapDrawable;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
