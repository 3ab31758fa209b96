/*
 * Keeps one process-wide bitmap guarded by bitmapLock, fills it by decoding a file or allocating a
 * blank one, and writes it back as tempImage with a PNG or JPEG extension in the images directory.
 * shareTempImage copies that file to a new name in the shared directory and offers it through a
 * FileProvider share chooser. The activity previews the same bitmap over a checkerboard; when
 * started by startRequestWithButtons it adds two labelled buttons and delivers the tapped label to
 * the launching request before finishing. cachedFileSize holds the size of the last file loaded or
 * saved and drives the info message shown on setup.
 */
package com.pelretix.vectordraw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.pelretix.vectordraw.colourpicker.Checkerboard;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.ImageFormat;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.view.DrawSurfaceView;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TemporaryBitmapActivity extends AppActivity {
  private final static Object bitmapLock = new Object();
  /**
   * Static so the preview, loaders and savers all see one image; every method that replaces or
   * recycles it does so under bitmapLock.
   */
  private static Bitmap sharedBitmap = null;
  /**
   * Zero means no file size is known, and showImageInfo then shows nothing.
   */
  private static long cachedFileSize = 0;

  /**
   * Also zeroes the cached size, so callers that load a new bitmap must set it again afterwards.
   */
  public static void recycleBitmap() {
    synchronized (bitmapLock) {
      cachedFileSize = 0;

      if (sharedBitmap != null) {
        sharedBitmap.recycle();
        sharedBitmap = null;
      }
    }
  }

  /**
   * Returns false without touching the current bitmap when the file cannot be read; past that
   * check the old bitmap is recycled first, so a failed decode leaves no bitmap at all.
   */
  public static boolean loadBitmapFromFile(File file) {
    synchronized (bitmapLock) {
      // Check the file is valid
      if (!file.exists() || !file.isFile() || !file.canRead()) {
        return false;
      }

      recycleBitmap();

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Full ARGB_8888 precision with density scaling off, so the bitmap keeps the file's pixel
      // dimensions.
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inScaled = false;
      options.inJustDecodeBounds = false;
      options.inDither = false;

      try {
        sharedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
      } catch (OutOfMemoryError e) {
        App.showMessage("Error: Out of memory", true);
        sharedBitmap = null;
      } catch (Exception e) {
        e.printStackTrace();
        sharedBitmap = null;
      }

      return sharedBitmap != null;
    }
  }

  /**
   * Tries the PNG name before the JPEG name, so when both exist the PNG wins; the size is recorded
   * only after a successful decode because loadBitmapFromFile cleared it.
   */
  public static boolean loadTempImage() {
    File file;

    file = new File(AppStorage.getImagesDir(), "tempImage" + ImageFormat.PNG.getExtension());
    if (file.exists() && !file.isDirectory()) {
      if (loadBitmapFromFile(file)) {
        cachedFileSize = file.length();
        return true;
      }
    }

    file = new File(AppStorage.getImagesDir(), "tempImage" + ImageFormat.JPEG.getExtension());
    if (file.exists() && !file.isDirectory()) {
      if (loadBitmapFromFile(file)) {
        cachedFileSize = file.length();
        return true;
      }
    }

    cachedFileSize = 0;
    return false;
  }

  /**
   * Returns the new bitmap, or null when allocation fails; the old one is recycled either way, and
   * cachedFileSize becomes 0 because no file backs a blank image.
   */
  public static Bitmap createBlankBitmap(int width, int height) {
    synchronized (bitmapLock) {
      recycleBitmap();

      try {
        sharedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      } catch (OutOfMemoryError e) {
        App.showMessage("Not enough memory to create image", true);
        sharedBitmap = null;
      } catch (Exception e) {
        sharedBitmap = null;
      }

      return sharedBitmap;
    }
  }

  /**
   * Returns false without writing when there is no bitmap, no format, or a format with no
   * CompressFormat; a file that cannot be opened also gives false.
   */
  private static boolean compressToFile(File file, ImageFormat imageFormat, int quality) {
    synchronized (bitmapLock) {
      if (sharedBitmap == null) {
        return false;
      }

      // Check extension is valid
      if (imageFormat == null) {
        return false;
      }

      // Write out the file.
      Bitmap.CompressFormat format = imageFormat.toCompressFormat();
      if (format != null) {
        FileOutputStream outputStream;
        try {
          outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
          return false;
        }
        try {
          // The compress result is returned after the finally block closes the stream; a failed
          // close is only printed and does not change it.
          return sharedBitmap.compress(format, quality, outputStream);
        } finally {
          try {
            outputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Both temp files are deleted first so only the newly written format remains for loadTempImage
   * to find; saving as JPEG after an earlier PNG removes the PNG, which loadTempImage would
   * otherwise keep preferring. PNG output is lossless, so quality affects only JPEG.
   */
  public static boolean saveTempImage(ImageFormat imageFormat, int quality) {
    if (imageFormat == null) {
      return false;
    }

    File imageFile = new File(AppStorage.getImagesDir(),
            "tempImage" + ImageFormat.PNG.getExtension());
    File oldImageFile = new File(AppStorage.getImagesDir(),
            "tempImage" + ImageFormat.JPEG.getExtension());

    // Delete the old file if it exists
    if (imageFile.exists()) {
      imageFile.delete();
    }
    if (oldImageFile.exists()) {
      oldImageFile.delete();
    }

    if (imageFormat == ImageFormat.PNG) {
      if (compressToFile(imageFile, imageFormat, quality)) {
        cachedFileSize = imageFile.length();
        return true;
      } else {
        cachedFileSize = 0;
        return false;
      }
    } else if (imageFormat == ImageFormat.JPEG) {
      if (compressToFile(oldImageFile, imageFormat, quality)) {
        cachedFileSize = oldImageFile.length();
        return true;
      } else {
        cachedFileSize = 0;
        return false;
      }
    } else {
      cachedFileSize = 0;
      return false;
    }
  }

  /**
   * Returns true even when building the URI or starting the chooser throws, since the exception is
   * only printed. The read grant lets the receiving app open the content URI.
   */
  public static boolean shareFile(AppActivity appActivity, File file, String type) {
    try {
      final Uri outputUri = FileProvider.getUriForFile(appActivity,
              "com.pelretix.vectordraw.provider",
              file);

      final Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
      shareIntent.setType(type);
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      appActivity.startActivity(Intent.createChooser(shareIntent, "Share"));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Shares a copy rather than the temp file, so later saves do not change what was shared. A
   * readable PNG that cannot be copied to a fresh name returns false without trying the JPEG,
   * while a PNG copied with no current activity falls through to the JPEG check.
   */
  public static boolean shareTempImage(Context context) {
    File imageFile = new File(AppStorage.getImagesDir(),
            "tempImage" + ImageFormat.PNG.getExtension());
    if (imageFile.exists() && imageFile.canRead()) {
      final File outFile = AppStorage.newImageFile(AppStorage.loadSharedDir(),
              ImageFormat.PNG.getExtension());
      if (outFile != null && !outFile.exists()) {
        try {
          AppStorage.copyFile(imageFile, outFile);

          try {
            // Registers the PNG copy with the media scanner; a scanner failure is printed and
            // sharing goes on.
            MediaScannerConnection.scanFile(context,
                    new String[]{outFile.getAbsolutePath()}, null, null);
          } catch (Exception e) {
            e.printStackTrace();
          }

          AppActivity appActivity = App.getCurrentActivity();
          if (appActivity != null) {
            return shareFile(appActivity, outFile, "image/png");
          }
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
      } else {
        return false;
      }
    }

    // Fallback to the old image
    imageFile = new File(AppStorage.getImagesDir(),
            "tempImage" + ImageFormat.JPEG.getExtension());
    if (imageFile.exists() && imageFile.canRead()) {
      final File outFile = AppStorage.newImageFile(AppStorage.loadSharedDir(),
              ImageFormat.JPEG.getExtension());
      if (outFile != null && !outFile.exists()) {
        try {
          AppStorage.copyFile(imageFile, outFile);
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }

        AppActivity appActivity = App.getCurrentActivity();
        if (appActivity != null) {
          return shareFile(appActivity, outFile, "image/jpeg");
        }
      }
    }
    return false;
  }

  /**
   * Does nothing when the request or its live activity is missing. Labels go under "button1" and
   * "button2", and the request tag and code are written with the "Request" key that setupContent
   * reads back.
   */
  public static void startRequestWithButtons(AppActivity.ActivityRequest activityRequest,
                                             int requestCode,
                                             String button1,
                                             String button2) {
    if (activityRequest != null) {
      Activity activity = activityRequest.getActivity();
      if (activity != null) {
        Intent intent = new Intent(activity, TemporaryBitmapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("button1", button1);
        bundle.putString("button2", button2);
        activityRequest.putRequestCode("Request", requestCode, bundle);
        intent.putExtras(bundle);
        activity.startActivity(intent);
      }
    }
  }

  private void showImageInfo() {
    long fileSize;
    // The size is read under the lock; 0 means nothing to report. Example message: "Image Size:
    // 800 x 600" followed by the formatted file size.
    synchronized (bitmapLock) {
      fileSize = cachedFileSize;
    }

    if (fileSize <= 0) {
      return;
    }

    int imageWidth = 0;
    int imageHeight = 0;

    if (sharedBitmap != null) {
      imageWidth = sharedBitmap.getWidth();
      imageHeight = sharedBitmap.getHeight();
    }

    App.showMessage("Image Size: " + imageWidth + " x " + imageHeight + "\n" +
            "File size: " + EnumParser.formatFileSize(fileSize, true), true);
  }

  /**
   * The request to answer and its code, taken from the launch extras; they stay null and -1 when
   * the activity is launched without them.
   */
  private AppTag resultHandler = null;
  private int requestCode = -1;

  public TemporaryBitmapActivity() {
    // Passing a name gives this activity its own ActivityRequest, so it joins requestTracker while
    // resumed.
    super("TemporaryBitmapActivity");
  }

  static class PreviewView extends DrawSurfaceView {
    /**
     * Set on the first draw that has a bitmap and never cleared here, so the matrix follows the
     * bitmap size seen at that first draw.
     */
    private boolean matrixReady = false;
    private final Matrix matrix = new Matrix();
    private Paint paint = null;
    private Bitmap tileBitmap = null;
    private BitmapShader tileShader = null;

    public PreviewView(Context context) {
      super(context);
    }

    @Override
    public void drawContent(ShapeDrawer shapeDrawer, Viewport viewport) {
      initPaint();

      synchronized (bitmapLock) {
        if (sharedBitmap != null) {
          Canvas canvas = shapeDrawer.getCanvas();

          // Calculate the image bounds
          float width = sharedBitmap.getWidth();
          float height = sharedBitmap.getHeight();

          // Draw checkerboard
          canvas.save();
          // drawPaint with the repeating shader fills the whole canvas; the translation only
          // shifts the tile grid so it is centred on the view.
          canvas.translate(0.5f * (getWidth() - tileBitmap.getWidth()),
                  0.5f * (getHeight() - tileBitmap.getHeight()));

          canvas.drawPaint(paint);
          canvas.restore();

          // Check if the matrix needs to be recalculated
          if (!matrixReady) {
            matrixReady = true;

            matrix.reset();

            // Flip the image vertically to coincide with canvas coordinates
            matrix.preScale(1, -1);

            // preScale and preTranslate both act before what the matrix already holds, so points
            // are translated first and then flipped. Example: for a 200 x 100 bitmap, pixel (0, 0)
            // goes to (-100, -50), then to (-100, 50), centring the image on the origin to match
            // the outline drawn below.
            matrix.preTranslate(-0.5f * width, -0.5f * height);

            // Move the view so the entire image is visible
            translateView(width, height);
          }

          // Draw image
          canvas.save();
          // The viewport transform is applied after the checkerboard's restore, so only the image
          // and its outline move with the view.
          viewport.applyToCanvas(canvas);
          canvas.drawBitmap(sharedBitmap, matrix, null);

          // Draw outline
          shapeDrawer.setStrokeStyle(0.0f);
          shapeDrawer.setPaintColor(0xFF000000);
          canvas.drawRect(-0.5f * width, -0.5f * height,
                  0.5f * width, 0.5f * height,
                  shapeDrawer.getPaint());

          canvas.restore();
        }
      }
    }

    /**
     * Builds the paint only when it is null; releasePaint nulls it, so the next draw rebuilds it.
     * Cells are 5 dp rounded to whole pixels.
     */
    public void initPaint() {
      if (paint == null) {
        releasePaint();

        int cellSize = Math.round(DisplayUtil.dpToPx(5.0f));

        paint = PaintFactory.createPaint();

        tileBitmap = Checkerboard.createCheckerBitmap(cellSize);
        tileShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(tileShader);
      }
    }

    /**
     * Recycles the tile bitmap; pauseContent calls stopThread before this.
     */
    public void releasePaint() {
      if (paint != null) {
        paint.setShader(null);
      }

      if (tileBitmap != null) {
        tileBitmap.recycle();
      }

      tileBitmap = null;
      tileShader = null;
      paint = null;
    }
  }

  private PreviewView previewView = null;

  @Override
  protected void setupContent(Bundle savedInstanceState) {
    super.setupContent(savedInstanceState);
    // requestWindowFeature has to come before setContentView, which runs at the end of this
    // method.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Retrieve extras
    Intent intent = getIntent();
    String button1 = null;
    String button2 = null;
    // The launch intent's extras survive recreation, so they are read in every case.
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        resultHandler = AppTag.fromBundle("Request", extras);
        requestCode = AppTag.getRequestCode("Request", extras);
        button1 = extras.getString("button1");
        button2 = extras.getString("button2");
      }
    }

    // Create view
    previewView = new PreviewView(this);

    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);

    LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0);
    // Zero height with weight 1 gives the preview all the height the button row leaves.
    frameParam.weight = 1.0f;
    mainLayout.addView(previewView, frameParam);

    // Buttons appear only when a request to answer and both labels were supplied; otherwise the
    // activity is a plain preview.
    if (resultHandler != null && button1 != null && button2 != null) {
      // Add the toolbox
      final TemporaryBitmapActivity activity = this;
      final String firstButton = button1;
      final String secondButton = button2;
      ItemListLayout buttonsView = new ItemListLayout(this, false);
      buttonsView.addTextItem(button1);
      buttonsView.addTextItem(button2);
      buttonsView.setListener(new ItemListLayout.OnItemActionListener() {
        @Override
        public boolean onItemClick(ItemListLayout.Item item) {
          // Index 0 and 1 deliver the matching label as the result and finish; any other index
          // returns false and leaves the activity open.
          if (item.getIndex() == 0) {
            if (resultHandler != null) {
              resultHandler.deliverResult(requestCode, firstButton);
            }
          } else if (item.getIndex() == 1) {
            if (resultHandler != null) {
              resultHandler.deliverResult(requestCode, secondButton);
            }
          } else {
            return false;
          }
          activity.finish();
          return true;
        }
      });

      mainLayout.addView(buttonsView, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    setContentView(mainLayout, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    // Runs on every setup, recreation included, and shows something only when a file size is
    // known.
    showImageInfo();
  }

  @Override
  protected void pauseContent() {
    if (previewView != null) {
      // The thread is stopped before the paint is released, so the tile bitmap is recycled only
      // after stopThread returns; initPaint rebuilds it on the next draw.
      previewView.stopThread();
      previewView.releasePaint();
    }
  }

  @Override
  protected void resumeContent() {
    super.resumeContent();
    if (previewView != null) {
      // AppActivity has already registered this activity with requestTracker before calling
      // resumeContent.
      previewView.startThread();
    }
  }
}
