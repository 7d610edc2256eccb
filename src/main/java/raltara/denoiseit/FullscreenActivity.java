/*
 * Runs the denoising screen. An image arrives as a shared ACTION_SEND stream or as a file path
 * returned to onActivityResult. DenoiseTask then scales and uploads it, polls the server and shows
 * the result in a zoomable view. From there the user can re-run at another strength, toggle a
 * watermark, paint a mask that MaskMergeTask blends back in, and save or share the result. Four
 * shared bitmaps carry the image: scaledBitmap is the uploaded input, resultBitmap the server
 * output, originalBitmap the editable displayed copy and watermarkedBitmap its watermarked form.
 * Settings persist through SharedPreferences between onPause and onResume.
 */
package raltara.denoiseit;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.ortiz.touchview.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifImageView;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import config.AppConfig;
import config.ValueSource;
import crash.CrashReporter;
import logging.ErrorLog;
import permissions.PermissionUtils;
import premium.AppManager;
import premium.AppPreferences;
import premium.ExitRateCallback;
import premium.PremiumStatus;
import rate.RateHelper;
import server.ServerConfig;
import showcase.OnShowcaseEventListener;
import showcase.Showcase;
import showcase.ShowcaseDrawer;
import target.ViewTarget;
import ui.BaseActivity;
import ui.DimensionUtils;
import app.ui.handlers.DismissClickListener;
import app.ui.handlers.DismissOnlyClickListener;
import app.ui.handlers.EnhanceClickListener;
import app.ui.handlers.HoldToggleTouchListener;
import app.ui.handlers.LayoutReadyListener;
import app.ui.handlers.NoOpClickListener;
import ui.OverlayView;
import app.ui.handlers.PaintCanvasView;
import ui.PremiumUtils;
import app.ui.handlers.PremiumWatermarkClickListener;
import app.ui.handlers.CheckConnectionClickListener;
import app.ui.handlers.RefreshOnClickListener;
import app.ui.handlers.RefreshOnDismissListener;
import app.ui.handlers.ReloadOnDismissListener;
import app.ui.handlers.RestartTaskClickListener;
import ui.ResultCallback;
import app.ui.handlers.SavePremiumClickListener;
import app.ui.handlers.ShowRateDialogClickListener;
import app.ui.handlers.SliderTouchListener;
import app.ui.handlers.SaveImageClickListener;
import app.ui.handlers.SubscribeClickListener;
import app.ui.handlers.ToggleVisibilityCancelListener;
import app.ui.handlers.ToggleVisibilityClickListener;
import app.ui.handlers.UpdateOnDismissListener;

/**
 * Full-screen activity that sends an image to the denoising server and lets the user
 * compare, edit, save and share the result.
 */
public class FullscreenActivity extends BaseActivity {

    /**
     * Loaded in onResume from the "firstTime" and "firstTimeEdit" preferences and cleared, with
     * the preference, by finishTutorial. While true, a finished denoise or an entered edit mode
     * starts the matching tutorial.
     */
    public boolean showTutorial, showEditTutorial;
    /**
     * While true, handleIntent and checkConnection show the intro overlay through
     * startDenoiseOverlay instead of starting DenoiseTask directly. startDenoiseOverlay sets it
     * false and persists that at once, so only the first shared image takes this path.
     */
    public boolean firstDenoise = true;
    /**
     * Persisted under the key "numWatsDone". When it is zero, both upgrade dialogs hide their
     * report link and warning text.
     */
    public int denoiseCount = 0;
    /**
     * Set by share just before the chooser opens and cleared in onDestroy. AppInstallReceiver is
     * static and has no other way to reach the activity, so it acts only while this is non-null.
     */
    public static FullscreenActivity current;

    /**
     * pendingDenoise marks a shared image that arrived offline; checkConnection consumes it.
     * paintGreen names the colour the next switchEditColor call applies. inEditMode is true from
     * edit until resetViews or MaskMergeTask.onPreExecute. isPremium is refreshed from
     * PremiumStatus in save and on a fresh result, and toggleWatermark forces it true when the
     * watermark is turned off.
     */
    public boolean pendingDenoise = false, paintGreen = true, panelsShown = false,
            inEditMode = false, isPremium;
    /**
     * resultBitmap keeps the server output unchanged. originalBitmap is a mutable copy that the
     * mask merge rewrites pixel by pixel, reading scaledBitmap and resultBitmap at the same x and
     * y, so all three must have the same dimensions. watermarkedBitmap is the same object as
     * originalBitmap for premium users.
     */
    public Bitmap scaledBitmap, originalBitmap, resultBitmap, watermarkedBitmap;
    public SharedPreferences prefs;
    public TouchImageView imageView;
    /**
     * Every DenoiseTask run re-reads the image from this uri, so a strength change uploads the
     * same source image again.
     */
    public Uri imageUri;
    public TextView statusView, formatText, brushText, colorText;
    public LinearLayout progressLayout, brushLayout, formats, resultLayout, editLayout;
    public boolean watermark;
    public RelativeLayout bigImageContainer;
    public FrameLayout frame;
    public PaintCanvasView paintView;
    public ImageView enhanceView, shareBtn, saveBtn, creditImg, enter, editImg;
    public int numColor;
    public OverlayView zoomer;
    public VerticalSeekBar seekBar;
    public View rootView;
    public long startTimeMillis;
    /**
     * Device RAM in GiB, set in onCreate. Below 2.2 GiB, DenoiseTask uses the smaller upload size
     * limits.
     */
    public double totalmemory;

    public float enhanceHeight;
    /**
     * Zero-based slider position. The server receives 1 + 0.55 × this value and the screen shows
     * this value + 1. onResume replaces the initial -1 with the stored value, which defaults to 0.
     */
    public int denoiseStrength = -1;
    public RelativeLayout loadingLayout;
    public ClipDrawable topClip, bottomClip;
    public LinearLayout bottomBar;
    public SeekBar strengthBar;
    public TextView strengthNum;
    public LayoutReadyListener layoutListener = null;

    /**
     * Flag to check if a tutorial flow is in progress.
     */
    public boolean busyTutorial = false;

    /**
     * Array of titles for the first tutorial flow.
     */
    public final Integer[] tutorial1Titles = {R.string.tut1_title1, R.string.tut1_title2,
            R.string.tut1_title3, R.string.tut1_title4, R.string.tut1_title5, R.string.tut1_title6};

    /**
     * Array of descriptions for the first tutorial flow.
     */
    public final Integer[] tutorial1Descriptions = {R.string.tut1_text1, R.string.tut1_text2,
            R.string.tut1_text3, R.string.tut1_text4, R.string.tut1_text5, R.string.tut1_text6};

    /**
     * Array of target view IDs for the first tutorial flow.
     */
    public final Integer[] tutorial1Targets = {R.id.seekBar, R.id.editBtn, R.id.watermarkBtn, R.id.share,
            R.id.download, R.id.formatDesc};

    /**
     * Array of titles for the second tutorial flow, which covers the paint tools.
     */
    public final Integer[] tutorial2Titles = {R.string.tut2_title1, R.string.tut2_title2,
            R.string.tut2_title3, R.string.tut2_title4, R.string.tut2_title5, R.string.tut2_title6};

    /**
     * Array of descriptions for the second tutorial flow.
     */
    public final Integer[] tutorial2Descriptions = {R.string.tut2_text1, R.string.tut2_text2,
            R.string.tut2_text3, R.string.tut2_text4, R.string.tut2_text5, R.string.tut2_text6};

    /**
     * Array of target view IDs for the second tutorial flow.
     */
    public final Integer[] tutorial2Targets = {R.id.undo, R.id.redo, R.id.paintColor, R.id.penzoom,
            R.id.brushBtn, R.id.done};

    /**
     * Current step index of the running tutorial.
     */
    public int tutorialStep = 0;
    /**
     * Index of the step whose dismissal advances the tutorial.
     */
    public int tutorialIndex = 0;
    /**
     * The most recently built tutorial step. onBackPressed hides it while busyTutorial is set.
     */
    public Showcase showcaseView = null;
    /**
     * The most recently started task. onBackPressed cancels it when the user leaves a visible
     * result.
     */
    public DenoiseTask denoiseTask = null;

    /**
     * Writes the upload copy of the input. It is static and takes the activity explicitly, and
     * DenoiseTask calls it from its worker thread.
     */
    public static File saveInputToCache(FullscreenActivity activity, Bitmap bitmap) {
        File imagePath = new File(activity.getCacheDir(), "images");
        File newFile = null;
        try {
            // mkdirs returns false when the directory already exists, so exists() is checked first
            // to keep a second run from failing.
            if (imagePath.exists() || imagePath.mkdirs()) {
                newFile = new File(imagePath, "input.jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                // JPEG quality 95 on Wi-Fi and 85 otherwise; the lower quality gives a smaller
                // upload over mobile data.
                bitmap.compress(Bitmap.CompressFormat.JPEG, activity.isOnWifi() ? 95 : 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            }
        } catch (IOException e) {
            Log.d("Error", "IOException while trying to write file for sharing: " + e.getMessage());
            newFile = null;
        }

        return newFile;
    }

    /**
     * Leaves edit mode. It hides the overlay and paint layers, brings back the result toolbar and
     * restores the maximum zoom of 3 that edit lowered. DenoiseTask.onPreExecute calls it when a
     * task starts during editing, and MaskMergeTask.onPostExecute calls it after a merge.
     */
    public static void resetViews(FullscreenActivity activity) {
        // Both layers are null until the first edit builds them, and a new first-run DenoiseTask
        // sets them back to null.
        if (activity.paintView != null) {
            activity.paintView.setVisibility(View.GONE);
        }

        if (activity.zoomer != null) {
            activity.zoomer.setVisibility(View.GONE);
        }

        activity.resultLayout.setVisibility(View.VISIBLE);
        activity.brushLayout.setVisibility(View.GONE);
        activity.editLayout.setVisibility(View.GONE);
        activity.inEditMode = false;
        activity.imageView.setMaxZoom(3f);
        activity.findViewById(R.id.description).setVisibility(View.VISIBLE);
    }

    /**
     * v is one of the three format entries. Its text becomes formatText, which saveImage reads to
     * pick the file type. The entries are then reordered so the chosen format comes first and the
     * other two keep a fixed order. Example: choosing "PNG" lists PNG, JPG, WEBP. Any other text
     * updates formatText but leaves the list as it was.
     */
    @SuppressLint("SetTextI18n")
    public void changeFormat(View v) {
        String s = ((TextView) v).getText().toString();
        formatText.setText(s);
        formats.setVisibility(View.GONE);

        TextView ftv = findViewById(R.id.firstFormat);
        TextView stv = findViewById(R.id.secondFormat);
        TextView ttv = findViewById(R.id.thirdFormat);
        switch (s) {
            case "JPG":
                ftv.setText("JPG");
                stv.setText("PNG");
                ttv.setText("WEBP");
                break;
            case "PNG":
                ftv.setText("PNG");
                stv.setText("JPG");
                ttv.setText("WEBP");
                break;
            case "WEBP":
                ftv.setText("WEBP");
                stv.setText("JPG");
                ttv.setText("PNG");
                break;
        }
    }

    /**
     * Enters mask-painting mode. The first call builds an OverlayView showing the denoised result
     * and a translucent PaintCanvasView over it, both sized to the root view. Later calls reuse
     * them until a new first-run denoise discards them. It needs a finished DenoiseTask
     * (scaledBitmap and resultBitmap set) and a measured imageView.
     */
    public void edit(View v) {
        formats.setVisibility(View.GONE);
        if (paintView == null) {
            // Fits the image inside the view. If the bitmap scaled to view width is too short for
            // the view height, width fills the view. Example: view 1080×1920 gives ratio 1.78, and
            // a 1760×990 bitmap gives 1760×1.78 = 3129 > 990, so w = 1080 and h = 990×1080/1760 =
            // 607 after integer division.
            float ratio = (float) imageView.getHeight() / (float) imageView.getWidth();
            int w, h;
            if (scaledBitmap.getWidth() * ratio > scaledBitmap.getHeight()) {
                w = imageView.getWidth();
                h = (scaledBitmap.getHeight() * w) / scaledBitmap.getWidth();
            } else {
                h = imageView.getHeight();
                w = (scaledBitmap.getWidth() * h) / scaledBitmap.getHeight();
            }
            ImageView undo = findViewById(R.id.undo);
            ImageView redo = findViewById(R.id.redo);

            // overlay that shows the denoised image under the paint layer
            Context context = getApplicationContext();
            // The overlay covers the whole root view and centres the image inside it. Example: a
            // root height of 2280 and h = 607 put the top at (2280 − 607)/2 = 836.
            int overlayWidth = rootView.getWidth();
            int overlayHeight = rootView.getHeight();
            OverlayView overlayView = new OverlayView(context);
            overlayView.zoomScale = 1.0f;
            overlayView.translateX = 0.0f;
            overlayView.translateY = 0.0f;
            RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(overlayWidth, overlayHeight);
            overlayParams.addRule(RelativeLayout.CENTER_VERTICAL);
            overlayView.setLayoutParams(overlayParams);
            overlayView.setVisibility(View.GONE);
            // The overlay draws resultBitmap, the unmerged server output, over a black background.
            overlayView.bitmap = resultBitmap;
            overlayView.imageWidth = w;
            overlayView.imageHeight = h;
            overlayView.viewWidth = overlayWidth;
            overlayView.viewHeight = overlayHeight;
            int top = (overlayHeight - h) / 2;
            int left = (overlayWidth - w) / 2;
            overlayView.srcRect = new Rect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight());
            overlayView.dstRect = new Rect(left, top, left + w, top + h);
            overlayView.paint = new Paint();
            Paint backgroundPaint = new Paint();
            overlayView.backgroundPaint = backgroundPaint;
            backgroundPaint.setColor(0xff000000);
            backgroundPaint.setStyle(Paint.Style.FILL);
            zoomer = overlayView;

            // semi-transparent layer the user paints the mask on
            int paintWidth = rootView.getWidth();
            int paintHeight = rootView.getHeight();
            PaintCanvasView canvasView = new PaintCanvasView(context);
            canvasView.drawing = true;
            canvasView.zoomScale = 1.0f;
            canvasView.committedScale = 1.0f;
            canvasView.translateX = 0.0f;
            canvasView.translateY = 0.0f;
            canvasView.translateStartX = 0.0f;
            canvasView.translateStartY = 0.0f;
            canvasView.zoomResetDone = false;
            canvasView.resetZoomPending = false;
            canvasView.overlayView = zoomer;
            // The strokes are drawn at 15% opacity so the denoised image underneath stays visible
            // while painting.
            canvasView.setAlpha(0.15f);
            canvasView.imageWidth = w;
            canvasView.imageHeight = h;
            canvasView.viewWidth = paintWidth;
            canvasView.viewHeight = paintHeight;
            RelativeLayout.LayoutParams paintParams = new RelativeLayout.LayoutParams(paintWidth, paintHeight);
            paintParams.addRule(RelativeLayout.CENTER_VERTICAL);
            canvasView.setLayoutParams(paintParams);
            canvasView.setVisibility(View.GONE);
            Paint strokePaint = new Paint();
            canvasView.strokePaint = strokePaint;
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            // New layers start with opaque red strokes 50 px wide. MaskMergeTask treats every
            // non-transparent pixel except opaque green 0xff00ff00 as painted, so red marks areas
            // that get the input image back.
            strokePaint.setColor(0xffff0000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStrokeWidth(50.0f);
            canvasView.toolbarLayout = editLayout;
            canvasView.secondaryLayout = brushLayout;
            // paths, pathColors and pathWidths hold the drawn strokes index by index. The undone
            // lists form the redo stack that undoEdit fills and redoEdit drains.
            canvasView.paths = new ArrayList<>();
            canvasView.pathColors = new ArrayList<>();
            canvasView.pathWidths = new ArrayList<>();
            canvasView.undonePaths = new ArrayList<>();
            canvasView.undoneColors = new ArrayList<>();
            canvasView.undoneWidths = new ArrayList<>();
            canvasView.bitmapCanvas = new Canvas();
            canvasView.currentPath = new Path();
            Paint greenPaint = new Paint();
            canvasView.backgroundPaint = greenPaint;
            greenPaint.setColor(0xff00ff00);
            greenPaint.setStyle(Paint.Style.FILL);
            Paint blackPaint = new Paint();
            canvasView.borderPaint = blackPaint;
            blackPaint.setColor(0xff000000);
            blackPaint.setStyle(Paint.Style.FILL);
            canvasView.undoButton = undo;
            canvasView.redoButton = redo;
            // ScaleListener is an inner class of PaintCanvasView, so it is created through the
            // canvas instance and handles the pinch gestures of that canvas.
            canvasView.scaleDetector = new ScaleGestureDetector(context, canvasView.new ScaleListener());
            canvasView.clearAll();
            paintView = canvasView;
            // Indexes 1 and 2 stack the overlay above the container's first child and the paint
            // layer above the overlay. addView with an index needs the container to already hold
            // at least one child.
            bigImageContainer.addView(zoomer, 1);
            bigImageContainer.addView(paintView, 2);
        }

        // This runs on every call, not only the first, because stopEdit and resetViews hide both
        // layers again.
        paintView.setVisibility(View.VISIBLE);
        zoomer.setVisibility(View.VISIBLE);
        statusView.clearAnimation();
        statusView.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        // A new paint layer draws red while paintGreen is true. When paintGreen is false, the last
        // switch applied green, so switching once more restores red. This makes every edit session
        // start in red.
        if (!paintGreen) {
            switchEditColor(editImg);
        }

        inEditMode = true;
        // Max zoom is set equal to min zoom, which locks the result view at its fitted scale while
        // editing so it lines up with the overlay's centred dstRect. resetViews restores a max
        // zoom of 3.
        imageView.resetZoom();
        imageView.setMaxZoom(imageView.getMinZoom());
        // Tag 0 marks the edit panel as collapsed and 1 as expanded. expandEdit toggles it. A panel
        // left expanded by the last edit is collapsed again; the first edit finds no tag.
        int tag = editLayout.getTag() == null ? 0 : (Integer) editLayout.getTag();

        if (tag == 1) {
            // Zero duration snaps the panel back at once. The null listener keeps an earlier
            // arrow-changing listener from firing, so the arrow icon is set directly below.
            editLayout.animate().y(0).setDuration(0).setListener(null);

            enter.setImageDrawable(
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_up_arrow));
        }
        editLayout.setTag(0);

        if (showEditTutorial) {
            startTutorial(1);
        }
    }

    /**
     * Only a tap with a real view during the first denoise shows the intro overlay, with runTask
     * false so no task starts from here. A null view, or any call after the first denoise, goes to
     * controller.launch with an empty ResultCallback as pendingCallback.
     */
    public void enhance(View v) {
        if (!(v != null && firstDenoise)) {
            pendingCallback = new ResultCallback() {
            };
            controller.launch();

        } else {
            startDenoiseOverlay(false);
        }
    }

    /**
     * Slides the edit panel between y = 0 and y = −offset and flips the tag that edit initialised.
     * The tag is cast without a null check, so edit must have run first. The tag changes at once,
     * but the arrow icon changes only when the animation ends.
     */
    public void expandEdit(View v) {

        // The panel slides up by its own height minus the arrow button's height, so the arrow
        // strip stays on screen. Example: a 600 px panel with a 120 px arrow moves to y = −480.
        int offset = editLayout.getHeight() - enter.getHeight();

        if ((Integer) editLayout.getTag() == 0) {

            editLayout.animate().y(-offset).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    enter.setImageDrawable(
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_down_arrow));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // The brush-size panel is closed while the edit panel slides.
            if (brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }

            editLayout.setTag(1);
        } else {

            editLayout.animate().y(0).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    enter.setImageDrawable(
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_up_arrow));
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            editLayout.setTag(0);
        }
    }

    /**
     * Draws the watermark image into the bottom left corner of a copy of the given image.
     *
     * @param originalImage The image which should be watermarked
     * @return The watermarked copy of the image.
     */
    public final Bitmap addWatermark(Bitmap originalImage) {
        int height;
        // A new bitmap of the same size and config is drawn on, so the bitmap passed in is left
        // unchanged.
        Bitmap result = Bitmap.createBitmap(originalImage.getWidth(),
                originalImage.getHeight(), originalImage.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(originalImage, new Matrix(), null);
        Bitmap creditImage = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
        // The watermark height is 9% of the image's shorter side, and its width is scaled to keep
        // its aspect ratio. Example: a 1760×990 image gives a height of (int)(990 × 0.09) = 89 px.
        height = (int) (Math.min(originalImage.getWidth(), originalImage.getHeight()) * .09);
        creditImage = Bitmap.createScaledBitmap(creditImage,
                creditImage.getWidth() * height / creditImage.getHeight(), height, true);

        // The watermark sits 10 px from the left edge and 10 px above the bottom edge.
        canvas.drawBitmap(creditImage, 10,
                originalImage.getHeight() - height - 10, null);

        return result;
    }

    /**
     * Checks the internet connection and starts a pending denoise task if there is one.
     * Shows a warning dialog when there is no connection.
     *
     * @return Whether the device is connected.
     */
    public final boolean checkConnection() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo netInf = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (netInf != null && netInf.isConnected()) {
            // The pending flag is cleared before work starts, so later calls (onResume and
            // onNewIntent both call this) do not start the same image twice.
            if (pendingDenoise) {
                pendingDenoise = false;
                if (firstDenoise) {
                    startDenoiseOverlay(true);
                } else {
                    denoiseTask = new DenoiseTask(true);
                    denoiseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            return true;
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setCancelable(false);
            alert.setMessage(getString(R.string.connectWarning));

            // The dialog cannot be cancelled, so the user must leave it through this button.
            alert.setPositiveButton(R.string.quiteOk, new CheckConnectionClickListener(this));
            alert.show();
        }
        return false;
    }

    /**
     * Checks if the network connection is Wi-Fi or not.
     *
     * @return Whether the device is connected to a Wi-Fi network.
     */
    public final boolean isOnWifi() {
        NetworkInfo netInf = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (netInf != null) {
            // Only TYPE_WIFI counts. Mobile, Ethernet and other types return false. The result
            // affects the JPEG quality, the upload size limit and the processing message.
            return (netInf.getType() == ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    /**
     * Finishes a tutorial by making its targets clickable again and remembering that it was shown.
     * When the first tutorial finishes, the status view is shown again.
     */
    public final void finishTutorial(Integer[] targets, int flowMark) {
        busyTutorial = false;
        // Restores the clickability that startTutorial removed from every target of this flow.
        for (Integer i : targets) {
            findViewById(i).setClickable(true);
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (flowMark == 0) {
            statusView.setVisibility(View.VISIBLE);
            statusView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.slide_out_down));
            showTutorial = false;
            // Persisting the flag keeps onResume from starting the same tutorial again.
            editor.putBoolean("firstTime", false);
        } else {
            showEditTutorial = false;
            editor.putBoolean("firstTimeEdit", false);
        }
        editor.apply();
    }

    /**
     * Puts the window in sticky immersive full screen. It is called from onStart, onResume,
     * onPostResume and DenoiseTask.onPreExecute, after a timeout, and with a delay after vanishBig
     * on versions before O, because the system bars can come back in those situations.
     */
    public final void hideSystemUi() {
        rootView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * connected comes from checkConnection, which the callers run first. Offline, the image is
     * kept as pending so the next successful checkConnection starts it.
     */
    public final void handleIntent(Intent intent, boolean connected) {
        Bundle b = intent.getExtras();
        // Only ACTION_SEND with an extras bundle containing EXTRA_STREAM starts work. ACTION_SEND
        // with extras but no stream does nothing. A null action or ACTION_MAIN is silent. Any
        // other action, including ACTION_SEND without an extras bundle, shows the errorStarting
        // message.
        if (b != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            if (b.get(Intent.EXTRA_STREAM) != null) {
                imageUri = (Uri) b.get(Intent.EXTRA_STREAM);
                getIntent().putExtra(Intent.EXTRA_STREAM, imageUri);
                if (!connected) {
                    pendingDenoise = true;
                } else if (firstDenoise) {
                    startDenoiseOverlay(true);
                } else {
                    denoiseTask = new DenoiseTask(true);
                    denoiseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_MAIN)) {
            Snackbar.make(rootView, getString(R.string.errorStarting), Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Shows the current step of a tutorial. When the step is dismissed, the next step is shown;
     * after the last step the tutorial is finished.
     *
     * @param targets Tutorial targets
     * @param titles Tutorial titles
     * @param descriptions Tutorial descriptions
     * @param flow The tutorial: 0 is the result screen tutorial, any other number the paint toolbar tutorial.
     */
    public final void showTutorialStep(Integer[] targets, Integer[] titles, Integer[] descriptions, int flow) {

        // descriptions.length bounds the flow; both flows have six steps.
        if (tutorialStep < descriptions.length) {
            try {
                // An invisible end button leaves touching outside the showcase as the way to close
                // a step, since hide-on-touch-outside is enabled below.
                Button closeButton = new Button(getApplicationContext());
                closeButton.setVisibility(View.GONE);
                // The step is captured before tutorialStep is incremented. The hidden callback
                // advances only when tutorialIndex still equals this step, so a second hidden
                // event for the same step cannot skip ahead.
                final int step = tutorialStep;
                Showcase.Builder builder = new Showcase.Builder(this);

                ViewTarget target = new ViewTarget();
                target.view = findViewById(targets[tutorialStep]);
                builder.showcase.setTarget(target);
                Showcase.setDrawer(builder.showcase, new ShowcaseDrawer(getResources()));
                builder.showcase.setStyle(R.style.CustomShowcaseTheme2);
                Showcase.setEndButton(builder.showcase, closeButton);

                builder.showcase.setContentTitle(getResources().getString(titles[tutorialStep]));
                // The post-increment reads the description at the same index as the title, then
                // moves tutorialStep to the next step before the showcase is built.
                builder.showcase.setContentText(getResources().getString(descriptions[tutorialStep++]));
                builder.showcase.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseHidden() {
                        if (tutorialIndex == step) {
                            tutorialIndex++;
                            showTutorialStep(targets, titles, descriptions, flow);
                        }
                    }
                });
                // While the step is shown, touches do not reach the views underneath.
                builder.showcase.setBlocksTouches(true);
                builder.showcase.setHideOnTouchOutside(true);

                showcaseView = builder.build();


            } catch (ArrayIndexOutOfBoundsException e) {
                // A targets array shorter than descriptions ends the flow here instead of
                // crashing.
                finishTutorial(targets, flow);
            }
        } else {
            finishTutorial(targets, flow);
        }
    }

    /**
     * Request code 1 carries a filesystem path in the "uri" extra. The denoise starts only when a
     * network is connected, and offline the result is dropped without a message. Unlike
     * handleIntent, this path never shows the first-run overlay.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String uri = data.getStringExtra("uri");
                if (uri != null) {
                    imageUri = Uri.fromFile(new File(uri));
                    NetworkInfo netInf = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                            .getActiveNetworkInfo();
                    if (imageUri != null && netInf != null && netInf.isConnected()) {
                        denoiseTask = new DenoiseTask(true);
                        denoiseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handled in priority order: close the intro overlay, end a running tutorial, finish
     * editing (merging the mask), close the result with its task cancelled, and otherwise run the
     * rate-on-exit check before leaving.
     */
    @Override
    public final void onBackPressed() {
        if (findViewById(R.id.fakeResult).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fakeResult).setVisibility(View.GONE);
            setButtonsClickable(true);
        } else if (showcaseView != null && busyTutorial) {
            busyTutorial = false;
            showcaseView.hide();
        } else if (inEditMode) {
            stopEdit(null);
        } else if (bigImageContainer.getVisibility() == View.VISIBLE) {
            // In this class the result container becomes visible only in DenoiseTask.onPreExecute,
            // so denoiseTask is set here. Cancelling makes the task's isCancelled checks skip its
            // UI updates.
            denoiseTask.cancel(true);
            // Any non-null view makes vanishBig pivot on the left edge; null pivots on the right.
            vanishBig(new View(getApplicationContext()));
        } else {
            AppManager app = AppManager.Companion.getInstance();
            RateHelper rateManager = app.rateHelper;
            if (rateManager.config.getBoolean(AppConfig.RATE_ON_EXIT)) {
                RateHelper.RateMode appRateStatus = rateManager.config.get(AppConfig.RATE_MODE);
                boolean showRateDialog;
                switch (appRateStatus) {
                    case ALL:
                        showRateDialog = true;
                        break;
                    case VALIDATE_INTENT:
                        AppPreferences storage = rateManager.preferences;
                        // A missing "rate_intent" value reads as "", so VALIDATE_INTENT shows the
                        // dialog only after a stored "positive".
                        String myIntent = ValueSource.DefaultImpls.getString(storage, "rate_intent", "");

                        showRateDialog = Objects.equals(myIntent, "positive");
                        break;
                    case NONE:
                    default:
                        showRateDialog = false;
                        break;
                }
                if (showRateDialog) {
                    RateHelper.showRateDialog(this, new ExitRateCallback(this, app));
                    // return skips the normal exit. ExitRateCallback takes over once the dialog is
                    // shown.
                    return;
                }
            }

            // The back handler can keep the activity open; super.onBackPressed runs only when it
            // allows the exit.
            if (app.backHandler.allowExit(this)) {
                super.onBackPressed();
            }

        }
    }

    /**
     * Binds the views, registers the slider and touch listeners, and reads total RAM. It starts no
     * work. Preferences and the incoming intent are handled later in onResume.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Converts bytes to GiB. Example: 3 221 225 472 bytes gives 3.0. A 2 GiB device gives 2.0,
        // which is below the 2.2 threshold, so it gets smaller uploads.
        totalmemory = memInfo.totalMem / (1024. * 1024 * 1024);

        rootView = findViewById(R.id.rl);
        // The same "preferences" file that startDenoiseOverlay opens when prefs is still null.
        prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        frame = findViewById(R.id.divider);
        enhanceView = findViewById(R.id.enhance);

        enhanceView.setOnTouchListener(new SliderTouchListener(this));
        // The layout listener is kept in a field, so it can be found again once the enhance view
        // has been laid out.
        layoutListener = new LayoutReadyListener(this);
        enhanceView.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
        loadingLayout = findViewById(R.id.loadingBg);
        progressLayout = findViewById(R.id.progressLayout);
        imageView = findViewById(R.id.result);
        bigImageContainer = findViewById(R.id.imgTransLayout);
        resultLayout = findViewById(R.id.resultLayout);
        bottomBar = findViewById(R.id.bottomBar);
        strengthNum = findViewById(R.id.strengthNum);
        strengthBar = findViewById(R.id.seekBar);

        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (strengthNum == null) {
                    strengthNum = findViewById(R.id.strengthNum);
                }
                // The strength is shown one-based: progress 0 shows "1".
                strengthNum.setText(Integer.toString(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                formats.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // denoiseStrength holds the last strength sent. A new denoise runs only when the
                // released slider value differs.
                if (denoiseStrength != strengthBar.getProgress()) {
                    denoiseStrength = strengthBar.getProgress();
                    // false tells the server this is not a first run. onPreExecute then keeps the
                    // paint layers, and onPostExecute keeps the chosen strength and re-merges any
                    // existing mask.
                    denoiseTask = new DenoiseTask(false);
                    denoiseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        saveBtn = findViewById(R.id.download);
        shareBtn = findViewById(R.id.share);

        rootView.setOnClickListener(new RefreshOnClickListener(this));

        statusView = findViewById(R.id.rea);
        creditImg = findViewById(R.id.watImage);
        imageView.setOnTouchListener(new HoldToggleTouchListener(this));

        editLayout = findViewById(R.id.edit_layout);
        seekBar = findViewById(R.id.sizeBar);
        brushText = findViewById(R.id.sizeNum);
        editImg = findViewById(R.id.paintColor);
        colorText = findViewById(R.id.clrDesc);
        brushLayout = findViewById(R.id.brush_layout);
        enter = findViewById(R.id.enter);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (brushText == null) {
                    brushText = findViewById(R.id.sizeNum);
                }
                // Before the first edit builds paintView, brush changes update nothing. The size
                // is progress + 1, so the smallest brush is 1.
                if (paintView != null) {
                    brushText.setText(Integer.toString(progress + 1));
                    paintView.setPaintSize(seekBar.getProgress() + 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        formatText = findViewById(R.id.formatDesc);
        formats = findViewById(R.id.formats);
    }

    @Override
    public final void onDestroy() {
        // Clearing the static reference stops AppInstallReceiver from acting on a destroyed
        // activity.
        current = null;

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // checkConnection runs before handleIntent, so a denoise left pending starts first and the
        // new intent then sees the current connection state.
        handleIntent(intent, checkConnection());
    }

    @Override
    public final void onPause() {
        super.onPause();

        // These keys match the ones onResume reads back; denoiseCount is stored as "numWatsDone".
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numColor", numColor);
        editor.putInt("numWatsDone", denoiseCount);
        editor.putInt("denoiseStrength", denoiseStrength);
        editor.apply();
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        hideSystemUi();
    }
    @Override
    public final void onResume() {
        super.onResume();
        hideSystemUi();

        numColor = prefs.getInt("numColor", 0);
        // The default 0 replaces the field's initial -1, so a strength change is detected relative
        // to 0 until a value has been saved.
        denoiseStrength = prefs.getInt("denoiseStrength", 0);

        showTutorial = prefs.getBoolean("firstTime", true);
        showEditTutorial = prefs.getBoolean("firstTimeEdit", true);
        firstDenoise = prefs.getBoolean("firstDenoise", true);
        denoiseCount = prefs.getInt("numWatsDone", 0);
        // The "remove-watermark" request is applied only while a result is on screen. Otherwise
        // the flag stays set for a later resume.
        if (prefs.getBoolean("remove-watermark", false)) {
            if (bigImageContainer.getVisibility() == View.VISIBLE) {
                toggleWatermark();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("remove-watermark", false);
                editor.apply();
            }
        }

        // checkConnection runs first, so a denoise left pending by an earlier offline intent
        // starts now. Its result is passed as connected: online, a shared image starts at once;
        // offline, it is marked pending. The intent is then used up, so a later resume does not
        // send the same image again.
        handleIntent(getIntent(), checkConnection());
        setIntent(new Intent());

        if (PremiumStatus.isActive()) {
            findViewById(R.id.accountThread).setVisibility(View.VISIBLE);
            formatText.setAlpha(1.0f);
            creditImg.setVisibility(View.GONE);
        }

        findViewById(R.id.floatText).setVisibility(PremiumStatus.isActive() ? View.VISIBLE : View.GONE);
        findViewById(R.id.getFull).setVisibility(PremiumStatus.isActive() ? View.GONE : View.VISIBLE);
        if (PremiumStatus.isActive()) {
            // toggleWatermark flips the flag on every premium resume. While premium,
            // watermarkedBitmap is originalBitmap, so both states show the same image.
            toggleWatermark();
            ((ImageView) findViewById(R.id.waterImage)).setImageResource(R.drawable.ic_action_watermarkgray);
            findViewById(R.id.asd).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        hideSystemUi();
    }

    /**
     * Opens or closes the format list. Non-premium users get the upgrade dialog instead, with its
     * title and text replaced by format-specific strings.
     */
    public void openFormat(View v) {
        if (formats.getVisibility() == View.VISIBLE) {
            formats.setVisibility(View.GONE);
        } else {
            if (PremiumStatus.isActive()) {
                formats.setVisibility(View.VISIBLE);
            } else {
                // show the premium upgrade dialog
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.upgrade_dialog);

                dialog.findViewById(R.id.upgrade).setOnClickListener(new SubscribeClickListener(this, dialog));
                TextView report = dialog.findViewById(R.id.report);
                // The report link and warning show only after at least one denoise has been
                // counted.
                if (denoiseCount == 0) {
                    report.setVisibility(View.GONE);
                    dialog.findViewById(R.id.warning).setVisibility(View.GONE);
                } else {
                    report.setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.warning).setVisibility(View.VISIBLE);
                    report.setOnClickListener(new ShowRateDialogClickListener(this));
                }

                dialog.findViewById(R.id.no).setOnClickListener(new DismissClickListener(this, dialog));
                ((TextView) dialog.findViewById(R.id.neverShow)).setText(
                        getString(R.string.tut1_title6));
                ((TextView) dialog.findViewById(R.id.tutorialStep)).setText(
                        getString(R.string.subscribe_now_to_enjoy_formats));

                dialog.setOnDismissListener(new ReloadOnDismissListener(this));
                dialog.show();
            }
        }
    }

    public void openSettings(View v) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), InfoActivity.class);
        startActivity(intent);
    }

    /**
     * Writes the displayed bitmap at quality 100. On Android Q and later it goes through a
     * MediaStore insert under Pictures; earlier versions write a file in external storage and have
     * it scanned. In both paths nothing happens without the write permission, and a success closes
     * the result and shows "saved".
     */
    public final void saveImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PermissionUtils.isGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String path = Environment.DIRECTORY_PICTURES + File.separator + "raltaRa" + File.separator + "Denoise it";
                String format = formatText.getText().toString();

                // Create a ContentValues object
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME,
                        new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "." + format.toLowerCase());
                // Any format text other than JPG or PNG is saved as WEBP. Example: "WEBP" gives
                // the extension ".webp" and the MIME type image/webp.
                boolean jpg = format.equals("JPG");
                values.put(MediaStore.Images.Media.MIME_TYPE, jpg ? "image/jpeg" :
                        (format.equals("PNG") ? "image/png" : "image/webp"));

                values.put(MediaStore.Images.Media.RELATIVE_PATH, path);

                // Insert the image into MediaStore
                ContentResolver resolver = getApplicationContext().getContentResolver();
                Uri uri = null;
                OutputStream stream = null;
                try {
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("Failed to create new MediaStore record.");
                    }
                    stream = resolver.openOutputStream(uri);
                    if (stream == null) {
                        throw new IOException("Failed to get output stream.");
                    }
                    // Saves exactly what imageView shows, so the current watermark state decides
                    // whether the watermark is included. The drawable must be a BitmapDrawable for
                    // the cast to work.
                    if (!((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(jpg ? Bitmap.CompressFormat.JPEG : (format.equals
                            ("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP), 100, stream)) {
                        throw new IOException("Failed to save bitmap.");
                    }

                    // null makes vanishBig pivot on the right edge.
                    vanishBig(null);
                    PremiumUtils.onActionDone(this, 555);
                    Snackbar.make(rootView, getString(R.string.saved), Snackbar.LENGTH_LONG).show();

                } catch (IOException e) {
                    if (uri != null) {
                        // Don't leave an orphan entry in the MediaStore
                        resolver.delete(uri, null, null);
                    }

                    Snackbar.make(rootView, getString(R.string.downloadError), Snackbar.LENGTH_LONG).show();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

            }
        } else {
            if (PermissionUtils.isGranted(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Before Q, the file goes under the external storage root in the same
                // raltaRa/Denoise it folder that the MediaStore path uses under Pictures.
                String filepath = Environment.getExternalStorageDirectory() + File.separator + "raltaRa" + File.separator + "Denoise it";
                File dir = new File(filepath);
                if (dir.exists() || dir.mkdirs()) {
                    String format = formatText.getText().toString();
                    String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "." + format.toLowerCase();
                    File file = new File(dir, name);
                    // A file with the same timestamped name is replaced. If it exists and cannot
                    // be deleted, nothing is saved and no message appears.
                    if (!file.exists() || file.delete()) {
                        try {

                            FileOutputStream out = new FileOutputStream(file);
                            boolean jpg = format.equals("JPG");
                            boolean png = format.equals("PNG");
                            ((BitmapDrawable) imageView.getDrawable()).getBitmap().compress(jpg ? Bitmap.CompressFormat.JPEG :
                                    (png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP), 100, out);

                            out.flush();
                            out.close();

                            // Scanning the new file adds it to the media index, so gallery apps
                            // can see it.
                            MediaScannerConnection.scanFile(this, new String[]{file.getPath()},
                                    new String[]{jpg ? "image/jpeg" : (png ? "image/png" : "image/webp")},
                                    null);

                            vanishBig(null);
                            PremiumUtils.onActionDone(this, 555);
                            Snackbar.make(rootView, getString(R.string.saved), Snackbar.LENGTH_LONG).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                            Snackbar.make(rootView, getString(R.string.downloadError), Snackbar.LENGTH_LONG).show();
                        }

                    }

                }

            }
        }

    }

    /**
     * Only save and share are toggled. They stay disabled while a denoise runs or the intro
     * overlay is shown.
     */
    public final void setButtonsClickable(boolean clickable) {
        saveBtn.setClickable(clickable);
        shareBtn.setClickable(clickable);
    }

    /**
     * Starts tutorial 0 (result screen) or 1 (paint tools). All target views are made unclickable
     * until the tutorial finishes or is skipped.
     *
     * @param flowMark The identifier of the tutorial.
     */
    public final void startTutorial(int flowMark) {
        tutorialStep = 0;
        tutorialIndex = 0;
        busyTutorial = true;
        List<Integer> targets;
        List<Integer> descriptions;
        List<Integer> titles;
        if (flowMark == 0) {
            statusView.setVisibility(View.GONE);
            // The arrays are copied through lists, so the flow works on new arrays and never on
            // the fields themselves.
            targets = new ArrayList<>(Arrays.asList(tutorial1Targets));
            descriptions = new ArrayList<>(Arrays.asList(tutorial1Descriptions));
            titles = new ArrayList<>(Arrays.asList(tutorial1Titles));
        } else {
            targets = new ArrayList<>(Arrays.asList(tutorial2Targets));
            descriptions = new ArrayList<>(Arrays.asList(tutorial2Descriptions));
            titles = new ArrayList<>(Arrays.asList(tutorial2Titles));
        }
        for (Integer i : targets) {
            findViewById(i).setClickable(false);
        }
        showTutorialStep(targets.toArray(new Integer[targets.size()]),
                titles.toArray(new Integer[titles.size()]),
                descriptions.toArray(new Integer[descriptions.size()]),
                flowMark);
    }

    /**
     * Moves the newest undone stroke back onto the drawn lists. It does nothing to the strokes
     * when none are undone, but always closes the brush panel. It relies on paintView, which
     * exists once edit has run.
     */
    public void redoEdit(View v) {
        if (paintView.undonePaths.size() > 0) {

            PaintCanvasView p = paintView;
            // paths, pathColors and pathWidths are parallel lists. All three must move
            // together, or strokes get the wrong colour or width.
            p.paths.add(p.undonePaths.remove(p.undonePaths.size() - 1));
            p.pathColors.add(p.undoneColors.remove(p.undoneColors.size() - 1));
            p.pathWidths.add(p.undoneWidths.remove(p.undoneWidths.size() - 1));
            p.invalidate();

            // Full opacity marks a button as usable. The redo button dims to 0.5 once its stack is
            // empty.
            p.undoButton.setAlpha(1.0f);
            if (p.undonePaths.size() == 0) {
                p.redoButton.setAlpha(0.5f);
            }
        }
        if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first-run intro overlay with its fact texts and disables save and share. Closing
     * it with back re-enables them; its done button goes to EnhanceClickListener.
     */
    public final void startDenoiseOverlay(boolean runTask) {
        findViewById(R.id.ad).setVisibility(View.GONE);
        // Opens the same "preferences" file as onCreate if prefs is not yet set.
        if (prefs == null) {
            prefs = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // firstDenoise is persisted before the overlay appears, so the intro shows only once even
        // if the user leaves at this point.
        firstDenoise = false;
        prefsEditor.putBoolean("firstDenoise", false);
        prefsEditor.apply();
        ((TextView) findViewById(R.id.facts)).setText(getString(R.string.did_you_know_fact_1_en));
        ((TextView) findViewById(R.id.fact1)).setText(getString(R.string.did_you_know_fact_2_en));
        ((TextView) findViewById(R.id.fact2)).setText(getString(R.string.did_you_know_fact_3_en));
        ((GifImageView) findViewById(R.id.gifImageView)).setImageResource(R.drawable.edit_page_fact);
        findViewById(R.id.fakeResult).setVisibility(View.VISIBLE);
        setButtonsClickable(false);
        // The overlay's button continues with the runTask value passed here.
        findViewById(R.id.doneSee).setOnClickListener(new EnhanceClickListener(this, runTask));
    }

    /**
     * Premium users save directly. Others get a three-choice dialog whose actions live in the
     * listener classes. The dialog refreshes the screen when dismissed.
     */
    public void save(View v) {
        isPremium = PremiumStatus.isActive();
        if (isPremium) {
            saveImage();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.htd)
                    .setMessage(R.string.ltsbfi).setPositiveButton(R.string.par, new SaveImageClickListener(this))
                    .setNegativeButton(R.string.unwv, new SavePremiumClickListener(this))
                    .setOnDismissListener(new RefreshOnDismissListener(this)).show();
        }

    }

    /**
     * Shares the displayed bitmap as a PNG that overwrites images/enhanced.png in the cache. The
     * file is exposed through the "raltara.denoiseit.provider" FileProvider, which must match the
     * provider authority the app declares.
     */
    public void share(View v) {
        formats.setVisibility(View.GONE);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        File imagePath = new File(getCacheDir(), "images");
        Uri newUri = null;
        try {
            if (imagePath.exists() || imagePath.mkdirs()) {
                File newFile = new File(imagePath, "enhanced.png");
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                newUri = FileProvider.getUriForFile(this, "raltara.denoiseit.provider", newFile);
            }
        } catch (IOException e) {
            Log.d("Error", "IOException while trying to write file for sharing: " + e.getMessage());
        }

        if (newUri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            shareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
            // setFlags replaces all flags, so only read permission is granted through the intent
            // itself.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setClipData(new ClipData(getString(R.string.sendFile), new String[]{"image/*"},
                    new ClipData.Item(newUri)));

            // Each app that can take the share is also granted read and write access to the uri
            // directly.
            List<ResolveInfo> resInfoList = getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                grantUriPermission(resolveInfo.activityInfo.packageName, newUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The chooser reports the app the user picked to AppInstallReceiver through this
            // PendingIntent. On Android S and later it must be FLAG_MUTABLE so the system can add
            // the chosen component to it.
            PendingIntent sharePI = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, AppInstallReceiver.class),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_image), sharePI.getIntentSender());
            // Lets AppInstallReceiver reach this activity when the chooser reports the picked app.
            current = this;
            AppManager.Companion.getInstance()
                    .onExternalActivity();
            startActivity(chooserIntent);
        } else {
            Snackbar.make(rootView, getString(R.string.errorStarting), Snackbar.LENGTH_LONG).show();
        }

    }

    public void showBrushSize(View v) {
        brushLayout.setVisibility(brushLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * v is ignored; onBackPressed passes null. The merge runs in the background and ends edit mode
     * when it finishes.
     */
    public void stopEdit(View v) {
        new MaskMergeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void subscribe(View v) {
        PremiumUtils.openPremium(this, "home-toolbar-become-premium");
    }

    /**
     * Applies the colour named by paintGreen, updates the icon and label, then flips the flag.
     * Opaque green is the exact value MaskMergeTask treats as unpainted, so green strokes erase
     * red ones.
     */
    public void switchEditColor(View v) {
        ((ImageView) v).setImageDrawable(ContextCompat.getDrawable(this, paintGreen ?
                R.drawable.ic_action_paint : R.drawable.ic_action_paint_red));
        paintView.setPaintColor(paintGreen ? 0xff00ff00 : 0xffff0000);
        colorText.setText(paintGreen ? R.string.green : R.string.red);
        paintGreen = !paintGreen;
        if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the paint layer between drawing and pan-and-zoom. The icon shows the mode now
     * active.
     */
    public void switchPaintZoom(View v) {
        if (paintView != null) {
            paintView.drawing = !paintView.drawing;
            ((ImageView) v).setImageResource(paintView.drawing ? R.drawable.ic_action_penzoom : R.drawable.ic_action_pandzoom);
            if (brushLayout != null && brushLayout.getVisibility() == View.VISIBLE) {
                brushLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adding the watermark is always allowed. Removing it asks free users to upgrade, unless
     * toggleWatermark has already set isPremium.
     */
    public void switchWatermark(View v) {
        formats.setVisibility(View.GONE);
        if (watermark && !isPremium) {
            final Dialog d = new Dialog(this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.upgrade_dialog);
            d.setOnDismissListener(new UpdateOnDismissListener(this));

            d.findViewById(R.id.upgrade).setOnClickListener(new PremiumWatermarkClickListener(this, d));
            TextView report = d.findViewById(R.id.report);
            if (denoiseCount == 0) {
                report.setVisibility(View.GONE);
                d.findViewById(R.id.warning).setVisibility(View.GONE);
            } else {
                report.setVisibility(View.VISIBLE);
                d.findViewById(R.id.warning).setVisibility(View.VISIBLE);
                report.setOnClickListener(new ShowRateDialogClickListener(this));
            }

            d.findViewById(R.id.no).setOnClickListener(new DismissOnlyClickListener(this, d));
            d.show();
        } else {
            toggleWatermark();
        }

    }

    public final void toggleWatermark() {
        try {
            // Turning the watermark off sets isPremium, so later switchWatermark calls toggle
            // without the upgrade dialog.
            if (watermark) {
                isPremium = true;
            }
            watermark = !watermark;
            // The flag flips even before any result exists. The image and icon update only once a
            // result is loaded.
            if (watermarkedBitmap != null && originalBitmap != null) {
                // The watermarked copy is rebuilt from originalBitmap each time, so it includes
                // any merged mask.
                watermarkedBitmap = PremiumStatus.isActive() ? originalBitmap : addWatermark(originalBitmap);
                imageView.setImageBitmap(!watermark ? originalBitmap : watermarkedBitmap);
                creditImg.setImageResource(watermark ? R.drawable.watermark_disabled : R.drawable.ic_action_watermark);
            }
        } catch (Exception e) {
            ErrorLog.log(e);
        }
    }

    /**
     * The mirror of redoEdit: the newest drawn stroke moves onto the undone lists, with its colour
     * and width moving too.
     */
    public void undoEdit(View v) {

        if (paintView.paths.size() > 0) {

            PaintCanvasView p = paintView;
            p.undonePaths.add(p.paths.remove(p.paths.size() - 1));
            p.undoneColors.add(p.pathColors.remove(p.pathColors.size() - 1));
            p.undoneWidths.add(p.pathWidths.remove(p.pathWidths.size() - 1));
            p.invalidate();

            p.redoButton.setAlpha(1.0f);
            if (p.paths.size() == 0) {
                p.undoButton.setAlpha(0.5f);
            }

        }
        if (brushLayout.getVisibility() == View.VISIBLE) {
            brushLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks the result container to nothing over 200 ms from a top corner, then hides it and
     * restores its scale. Without the reset, the next DenoiseTask would show the container at
     * scale 0. Strokes on the paint layer are cleared immediately, not when the animation ends.
     */
    public void vanishBig(View view) {
        statusView.clearAnimation();
        bigImageContainer.setPivotX(view == null ? bigImageContainer.getWidth() : 0f);
        bigImageContainer.setPivotY(0f);
        bigImageContainer.animate().setInterpolator(new LinearInterpolator()).scaleX(0)
                .scaleY(0)
                .setDuration(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setButtonsClickable(true);
                        bigImageContainer.setVisibility(View.GONE);
                        formats.setVisibility(View.GONE);
                        bigImageContainer.setScaleX(1f);
                        bigImageContainer.setScaleY(1f);
                        // Below Android O, immersive mode is applied again 2 seconds after the
                        // container closes.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                hideSystemUi();
                            }, 2000);
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();

        if (paintView != null) {
            paintView.clearAll();
        }
    }

    /**
     * Runs one denoise. onPreExecute shows the loading state. doInBackground uploads the input and
     * polls for the output. onProgressUpdate handles the codes 0 (upload done on a first run) and
     * 3 (server address never appeared). onPostExecute shows the result or an error.
     */
    @SuppressLint("StaticFieldLeak")
    public final class DenoiseTask extends AsyncTask<Void, Integer, Bitmap> {
        /**
         * true for a new image and false for a strength change. It controls whether paint layers
         * are discarded, whether the server's noise estimate sets the strength, and what the
         * server receives as "first".
         */
        public final boolean first;
        public final FullscreenActivity activity = FullscreenActivity.this;
        /**
         * Parsed from the "noise" response header. On first runs it becomes the starting strength.
         */
        public Float noiseLevel = null;
        /**
         * Set only when no server address appears. onPostExecute then skips the retry dialog,
         * because the timeout dialog was already shown.
         */
        public boolean timedOut = false;

        public DenoiseTask(boolean first) {
            this.first = first;
        }

        @Override
        public final Bitmap doInBackground(Void... voids) {

            // Each wait for the server address sleeps 100 ms, and the loop breaks when polls reads
            // 200 before incrementing. That makes 201 waits, about 20 seconds.
            int polls = 0;
            InputStream inputStream = null;
            Bitmap bitmap;

            // wait until the server address is available
            while (true) {
                // An empty address means it is not yet available. Once it is set, the branch
                // always returns, so the upload happens at most once per task.
                if (ServerConfig.getDenoiseUrl().length() != 0) {
                    MultipartEntityBuilder mpEntityBuilder = MultipartEntityBuilder.create();
                    mpEntityBuilder.setMode(HttpMultipartMode.STRICT);

                    // no explicit character set
                    mpEntityBuilder.setCharset(null);

                    HttpURLConnection urlCon = null, getCon = null;
                    try {
                        // The stream opened here is passed to applyOrientation together with the
                        // scaled bitmap. It is closed after that call, or by the finally below
                        // when decoding fails first.
                        inputStream = getContentResolver().openInputStream(imageUri);
                        bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), imageUri);
                        if (bitmap == null) {
                            return null;
                        }
                        // Low memory (< 2.2 GiB) or no Wi-Fi gives a limit of 1440 for premium and
                        // 1280 for free users; otherwise 1920 and 1760. Example: a free user on
                        // Wi-Fi with 4 GiB gets 1760.
                        boolean saveLess = totalmemory < 2.2 || !isOnWifi();
                        boolean premium = PremiumStatus.isActive();
                        int maximumAllowedDimensions = saveLess ? premium ? 1440 : 1280 : premium ? 1920 : 1760;
                        scaledBitmap = DimensionUtils.applyOrientation(
                                DimensionUtils.scaleDown(maximumAllowedDimensions, bitmap), inputStream);

                        if (inputStream != null) {
                            inputStream.close();
                        }

                        // This overwrites images/input.jpg in the cache on every run. It returns
                        // null when that directory can neither be found nor created, or when
                        // writing the file fails.
                        File f = saveInputToCache(FullscreenActivity.this, scaledBitmap);
                        if (f == null) {
                            return null;
                        }
                        long uploadStart = System.nanoTime();
                        mpEntityBuilder.addPart("file", new FileBody(f));
                        // The strength is sent as 1 + 0.55 × slider value. Example: 2 gives "2.1".
                        // onPostExecute inverts this mapping when it reads the server's noise
                        // estimate.
                        mpEntityBuilder.addPart("denoiseStrength", new StringBody(Float.toString(1f + (0.55f * denoiseStrength)), ContentType.TEXT_PLAIN));
                        mpEntityBuilder.addPart("first", new StringBody(Boolean.toString(first), ContentType.TEXT_PLAIN));
                        HttpEntity entity = mpEntityBuilder.build();
                        urlCon = (HttpURLConnection) new URL(ServerConfig.getDenoiseUrl()).openConnection();
                        urlCon.setReadTimeout(40000); // 40 seconds
                        urlCon.setConnectTimeout(40000); // 40 seconds
                        urlCon.setRequestMethod("POST");
                        urlCon.setDoInput(true);
                        urlCon.setDoOutput(true);
                        // Fixed-length streaming sends the body with a known Content-Length
                        // instead of buffering it. The multipart Content-Type, including its
                        // boundary, comes from the entity.
                        urlCon.setFixedLengthStreamingMode(entity.getContentLength());
                        urlCon.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                        // The API key is re-read from the remote config on every request, falling
                        // back to the cached ServerConfig.apiKey, and the value used is written
                        // back to that cache.
                        urlCon.setRequestProperty("Authorization", ServerConfig.apiKey = ValueSource.DefaultImpls
                                .getString(AppManager.Companion.getInstance().config, "denoise_it_server_api_key",
                                        ServerConfig.apiKey));
                        OutputStream os = urlCon.getOutputStream();
                        entity.writeTo(os);
                        os.close();
                        urlCon.connect();
                        int code = urlCon.getResponseCode();
                        // A failed upload is recorded and returns null. Because timedOut stays
                        // false, onPostExecute offers a retry.
                        if (code != HttpURLConnection.HTTP_OK) {
                            String message = urlCon.getResponseMessage();
                            CrashReporter.getInstance().record(new Exception("Response returned with message: " + message + " and status code: " + code));
                            return null;
                        }
                        Log.e("UPLOAD", "HTTP 200 OK.");
                        // The "name" header identifies the job on the server. Each poll sends it
                        // back.
                        String name = urlCon.getHeaderField("name");
                        if (urlCon.getHeaderField("noise") != null) {
                            noiseLevel = Float.parseFloat(urlCon.getHeaderField("noise"));
                        }
                        urlCon.disconnect();
                        if (first) {
                            publishProgress(0);
                        }

                        // The polling address comes from replacing every "denoise" in the upload
                        // address with "request_res".
                        URL url = new URL(ServerConfig.getDenoiseUrl().replace("denoise", "request_res"));

                        // The 90-second budget starts before the upload, so upload time counts
                        // against it. Each poll may take up to 20 s per timeout, plus 1 s of
                        // sleep.
                        long elapsed = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - uploadStart);
                        boolean ready = false;
                        while (!ready && elapsed < 90) {
                            getCon = (HttpURLConnection) url.openConnection();

                            getCon.setReadTimeout(20000); // 20 seconds
                            getCon.setConnectTimeout(20000); // 20 seconds
                            getCon.setRequestMethod("POST");
                            getCon.addRequestProperty("name", name);
                            getCon.addRequestProperty("app", "denoiseit");
                            getCon.addRequestProperty("ad", "0");
                            getCon.setRequestProperty("Authorization", ServerConfig.apiKey = ValueSource.DefaultImpls
                                    .getString(AppManager.Companion.getInstance().config, "denoise_it_server_api_key",
                                            ServerConfig.apiKey));
                            getCon.connect();

                            // A result is ready only with HTTP 200 and a "ready" header of exactly
                            // "True".
                            ready = (getCon.getResponseCode() == HttpURLConnection.HTTP_OK)
                                    && (getCon.getHeaderField("ready").equals("True"));

                            if (!ready) {
                                // new connection is created for next request
                                getCon.disconnect();

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                elapsed = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - uploadStart);
                            }
                        }
                        if (ready) {
                            inputStream = getCon.getInputStream();
                            // decodeStream returns null for an undecodable body, which reaches
                            // onPostExecute as a failure.
                            bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            getCon.disconnect();

                            return bitmap;
                        }
                        // getCon is set once at least one poll has run. A budget used up by the
                        // upload alone skips this report and returns null.
                        if (getCon != null) {
                            CrashReporter.getInstance()
                                    .record(new Exception("Request timeout after 90 seconds with message: " + getCon.getResponseMessage() +
                                            " - status code: " + getCon.getResponseCode() +
                                            " - isReady: " + getCon.getHeaderField("ready")));
                        }
                        return null;
                    } catch (IOException e) {
                        Log.e(DenoiseTask.class.getSimpleName(), "Error writing bitmap", e);
                        CrashReporter.getInstance()
                                .record(e);
                        return null;
                    } finally {
                        // Every connection and the input stream are released on every exit path.
                        // Closing a stream a second time does no harm.
                        if (urlCon != null) {
                            urlCon.disconnect();
                        }

                        if (getCon != null) {
                            getCon.disconnect();
                        }

                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (polls++ == 200) {
                    break;
                }
            }

            // Reached only when the server address never became available. Code 3 shows the
            // timeout dialog.
            publishProgress(3);
            timedOut = true;

            return null;

        }

        @Override
        public final void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A cancelled task, such as one cancelled by back from the result, leaves the UI
            // untouched.
            if (!isCancelled()) {
                if (bitmap != null) {

                    bottomBar.setVisibility(View.VISIBLE);
                    if (this.first && noiseLevel != null) {
                        // Inverts the upload mapping and clamps at 0. Example: noise 2.65 gives
                        // (2.65 − 1)/0.55 = 3, and the slider shows 4. Noise 0.8 gives −0.36,
                        // which rounds to 0.
                        denoiseStrength = (int) Math.max(Math.round((noiseLevel - 1f) / 0.55), 0);
                    }
                    strengthBar.setProgress(denoiseStrength);
                    strengthNum.setText(Integer.toString(denoiseStrength + 1));
                    // Bottom padding keeps the status text above the bottom bar.
                    statusView.setPadding(0, 0, 0, bottomBar.getHeight());

                    resultBitmap = bitmap;
                    // The mutable copy can take the merge's setPixel writes while resultBitmap
                    // stays the server output.
                    originalBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
                    watermarkedBitmap = PremiumStatus.isActive() ? originalBitmap :
                            addWatermark(originalBitmap);
                    // isPremium is refreshed only for a fresh result screen, not when a strength
                    // change re-runs over a result already showing.
                    if (imageView.getVisibility() != View.VISIBLE) {
                        isPremium = PremiumStatus.isActive();
                    }
                    loadingLayout.setVisibility(View.INVISIBLE);
                    progressLayout.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.VISIBLE);

                    imageView.resetZoom();
                    resultLayout.setVisibility(View.VISIBLE);
                    setButtonsClickable(true);
                    imageView.setImageBitmap(watermark ? watermarkedBitmap : originalBitmap);
                    if (showTutorial) {
                        startTutorial(0);
                    } else {
                        statusView.setVisibility(View.VISIBLE);
                        statusView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.slide_out_down));
                        // A strength change with an existing mask applies the mask to the new
                        // result right away.
                        if (!this.first && paintView != null) {
                            new MaskMergeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }

                } else {
                    // A failed strength change keeps the previous result visible; only a failed
                    // first showing closes the container.
                    if (!(imageView.getVisibility() == View.VISIBLE)) {
                        bigImageContainer.setVisibility(View.GONE);
                    }

                    if (timedOut) {
                        setButtonsClickable(true);
                        hideSystemUi();
                    } else if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
                        builder.setTitle(getString(R.string.errorDuringDen));
                        builder.setMessage(getString(R.string.wantToRetry));
                        builder.setPositiveButton(getString(R.string.quiteOk), new RestartTaskClickListener(this));
                        builder.setNegativeButton(android.R.string.no, new ToggleVisibilityClickListener(this));
                        builder.setOnCancelListener(new ToggleVisibilityCancelListener(this));
                        builder.show();
                    }
                }
            }
        }

        /**
         * Prepares the loading state on the UI thread before the upload starts.
         */
        @Override
        public final void onPreExecute() {
            hideSystemUi();
            setButtonsClickable(false);

            // show the loading views
            if (bigImageContainer.getVisibility() == View.GONE) {
                bigImageContainer.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                resultLayout.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                statusView.setPadding(0, 0, 0, 0);
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
            }

            if (inEditMode) {
                FullscreenActivity.resetViews(FullscreenActivity.this);
            }
            // A new image drops the paint layers so the next edit rebuilds them at the new size.
            // The watermark starts on for free users and off for premium users.
            if (this.first) {
                paintView = null;
                zoomer = null;
                creditImg.setImageResource(R.drawable.watermark_disabled);
                watermark = !PremiumStatus.isActive();
            }

            // k is 0–3 on Wi-Fi and 0–5 otherwise, and premium turns 0 into 1. Only 5 picks the
            // shots message, so it appears only off Wi-Fi, on about one run in six.
            Random r = new Random();
            int k = r.nextInt(isOnWifi() ? 4 : 6);

            if (k == 0 && PremiumStatus.isActive()) {
                k = 1;
            }
            PremiumUtils.onProcessing(FullscreenActivity.this);
            String processingMessage;

            switch (k) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    processingMessage = getString(R.string.processing_advert_message);
                    break;
                case 5:
                    processingMessage = getString(R.string.denoise_it_processing_shots);
                    break;
                default:
                    processingMessage = "";
                    break;
            }

            ((TextView) findViewById(R.id.description)).setText(processingMessage);
            timedOut = false;
            super.onPreExecute();
        }

        /**
         * Both codes are ignored once the task is cancelled.
         */
        @Override
        public final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (!isCancelled()) {
                switch (values[0]) {
                    case 0:
                        PremiumUtils.onProcessing(FullscreenActivity.this);
                        ((TextView) findViewById(R.id.description)).setText(R.string.processing_advert_message);
                        break;
                    case 3:
                        new AlertDialog.Builder(FullscreenActivity.this).setTitle(getString(R.string.timeout_message_title))
                                .setMessage(getString(R.string.timeout_message))
                                .setPositiveButton(getString(R.string.did_you_know_complete), new NoOpClickListener()).show();
                        break;
                }
            }
        }

    }

    /**
     * Receives the chooser's report of the app the user picked. Every extra is read as a
     * ComponentName; other values throw and are skipped by the catch. If the picked app's label
     * resolves while an activity is registered, the action is reported. The intent is then always
     * passed on to SocialNetworkReceiver.
     */
    public static final class AppInstallReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // requireNonNull throws when the broadcast carries no extras, before anything is
            // forwarded.
            for (String key : Objects.requireNonNull(intent.getExtras()).keySet()) {
                try {
                    ComponentName name = (ComponentName) intent.getExtras().get(key);
                    PackageManager manager = context.getPackageManager();
                    // getApplicationInfo throws for a package that is not installed, and the catch
                    // skips that extra.
                    ApplicationInfo info = manager.getApplicationInfo(name.getPackageName(), PackageManager.GET_META_DATA);
                    if ((String) manager.getApplicationLabel(info) != null && current != null) {
                        AppManager.Companion.getInstance()
                                .onExternalActivity();
                        PremiumUtils.onActionDone(current, 1000);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            new SocialNetworkReceiver().onReceive(context, intent);
        }
    }

    /**
     * Merges the painted mask into originalBitmap through a handshake. onPreExecute asks the paint
     * view to reset its zoom. doInBackground waits for zoomResetDone and calls publishProgress.
     * onProgressUpdate captures the mask on the UI thread and sets inProgress. The background
     * thread then waits for inProgress before doing the pixel merge.
     */
    @SuppressLint("StaticFieldLeak")
    public final class MaskMergeTask extends AsyncTask<Void, Void, Void> {
        public Bitmap mergedBitmap = null;
        public boolean inProgress = false;

        @Override
        public final Void doInBackground(Void... voids) {

            PaintCanvasView view = paintView;
            // paintView is re-read on each pass, so the wait ends if a new first-run denoise
            // clears it.
            while (view != null && !view.zoomResetDone) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                view = paintView;
            }
            if (view != null) {
                publishProgress();
                // Waits until onProgressUpdate has captured the scaled mask.
                while (!inProgress) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (mergedBitmap != null && !mergedBitmap.isRecycled()) {
                        // painted pixels take the input image, the rest keeps the denoised one
                        for (int x = 0; x < mergedBitmap.getWidth(); x++) {
                            for (int y = 0; y < mergedBitmap.getHeight(); y++) {
                                int pixel = mergedBitmap.getPixel(x, y);
                                if (pixel != 0 && pixel != 0xff00ff00) {
                                    originalBitmap.setPixel(x, y, scaledBitmap.getPixel(x, y));
                                } else {
                                    originalBitmap.setPixel(x, y, resultBitmap.getPixel(x, y));
                                }
                            }
                        }

                        // The watermarked copy is rebuilt from the merged pixels.
                        watermarkedBitmap = PremiumStatus.isActive() ? originalBitmap :
                                addWatermark(originalBitmap);
                    }
                } catch (Exception e) {
                    ErrorLog.log(e);
                }
            }
            return null;
        }

        @Override
        public final void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Shows the merged image in the current watermark state, then leaves edit mode and
            // hides the loading views.
            imageView.setImageBitmap(watermark ? watermarkedBitmap : originalBitmap);

            resetViews(FullscreenActivity.this);
            bottomBar.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);
            progressLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onPreExecute() {
            inEditMode = false;
            // The paint view stays visible so it can redraw at the reset zoom that doInBackground
            // waits for.
            paintView.setVisibility(View.VISIBLE);

            loadingLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.description).setVisibility(View.GONE);

            paintView.drawing = true;
            ((ImageView) findViewById(R.id.penzoom)).setImageResource(R.drawable.ic_action_penzoom);

            // resetZoomPending is raised and the view redrawn. doInBackground waits until the view sets
            // zoomResetDone, and onProgressUpdate clears both flags again.
            paintView.resetZoomPending = true;
            paintView.invalidate();

            // The overlay's zoom and pan are reset to identity along with the paint layer.
            OverlayView drawView = paintView.overlayView;
            drawView.zoomScale = 1.0f;
            drawView.translateX = 0.0f;
            drawView.translateY = 0.0f;
            drawView.invalidate();

            super.onPreExecute();
        }

        @Override
        public final void onProgressUpdate(Void... values) {
            // The mask is scaled to originalBitmap's size on the UI thread, so the merge loop can
            // index all bitmaps with the same x and y.
            mergedBitmap = Bitmap.createScaledBitmap(paintView.getBitmap(),
                    originalBitmap.getWidth(), originalBitmap.getHeight(), true);
            inProgress = true;
            paintView.resetZoomPending = false;
            paintView.zoomResetDone = false;

            super.onProgressUpdate(values);
        }

    }
}
