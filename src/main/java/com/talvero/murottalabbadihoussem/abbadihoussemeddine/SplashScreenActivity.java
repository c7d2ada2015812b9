/*
 * Shows a full-screen splash image decoded from an app asset and places a progress circle over it
 * by mapping fixed image-pixel coordinates through the image view's scale and centring offsets.
 * After a random delay it starts the activity named by the package name plus dashboardClassName.
 * The static instance links the running activity to scheduleLaunch, which can replace the pending
 * launch with one that subtracts the time already spent. onStop and onDestroy clear instance, and
 * that decides whether launchRunnable goes through AppLifecycleHelper.proceed and then finishes
 * the splash, or only starts the dashboard.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

/**
 * Implements the splash screen that should show up when the app starts up.
 * This activity shows the splash screen and then launches the dashboard.
 */
public class SplashScreenActivity extends Activity
{
    /**
     * Singleton to the running splash screen instance.
     */
    private static SplashScreenActivity instance = null;

    private final String tag = "SplashScreenActivity";
    private Handler handler;

    /**
     * Set once a launch has been posted; onCreate skips posting its default delay when
     * scheduleLaunch has already done so.
     */
    private boolean launchScheduled = false;
    /**
     * The path taken rests on instance. When it is already null, the splash was stopped or
     * destroyed or this runnable already ran, so the dashboard is started directly and the splash
     * is not finished here.
     */
    private Runnable launchRunnable = new Runnable()
    {
        /**
         * Starts the activity.
         */
        public void run()
        {
            if (instance == null)
            {
                try
                {
                    Intent _screenIntent = new Intent
                        (SplashScreenActivity.this, Class.forName
                            (getPackageName() + "." + dashboardClassName));

                    _screenIntent.addCategory (Intent.CATEGORY_LAUNCHER);
                    SplashScreenActivity.this.startActivity (_screenIntent);
                }
                catch (Exception _ex)
                {
                }

                return;
            }

            instance = null;
            AppLifecycleHelper.proceed (SplashScreenActivity.this, new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Intent _screenIntent = new Intent
                            (SplashScreenActivity.this, Class.forName
                                (getPackageName() + "." + dashboardClassName));

                        _screenIntent.addCategory (Intent.CATEGORY_LAUNCHER);
                        SplashScreenActivity.this.startActivity (_screenIntent);
                    }
                    catch (Exception _ex)
                    {
                    }

                    // finish is posted to the handler rather than called inline, so it runs on a
                    // later turn of the message loop, after startActivity has returned.
                    handler.post (new Runnable()
                    {
                        public void run()
                        {
                            SplashScreenActivity.this.finish();
                        }
                    });
                }
            });
        }
    };
    /**
     * Wall-clock time stamped in onCreate; scheduleLaunch subtracts the elapsed time from its new
     * delay.
     */
    private long startTime;

    // Constants.
    final String loadingColor          = "#3976F6";
    /**
     * Circle size in splash-image pixels, scaled by the image's X scale for both width and height.
     */
    final int    loadingSize           = 80;
    final int    iconOffset            = 0;

    /**
     * Target for the circle's top-left corner in splash-image pixels, before scaling; offsetX and
     * offsetY are added before the scale is applied.
     */
    final int    targetX               = 230;
    final int    targetY               = 520;
    final int    offsetX               = 0;
    final int    offsetY               = 0;

    final String splashImageName       = "1607852780253.png";

    /**
     * Bounds in ms for randomDelay, so the default launch lands between 2000 and 5000 ms inclusive
     * after onCreate.
     */
    final long   minDelayMs            = 2000;
    final long   maxDelayMs            = 5000;

    final String dashboardClassName   = "Dashboard_000";

    /**
     * Scales and clamps the given value.
     * @param scale_ Scale to scale the value by.
     * @param value_ Value that will be scaled.
     * @param offset_ Offset that should be added to the scaled value.
     * @param max_ Maximum upper bound for clamping.
     * @return The translated value.
     */
    public static int scaleAndClamp (float scale_, int value_, int offset_, int max_)
    {
        // Example: scale 0.5, value 230, offset 90 and max 1080 give round(115) + 90 = 205. The
        // same call with value 3000 gives 1590, which is clamped to 1080, and a negative sum
        // clamps to 0.
        int result = Math.round (value_ * scale_) + offset_;
        if (result < 0)
            result = 0;
        else if (result > max_)
            result = max_;

        return result;
    }

    /**
     * Obtains the dimensions and coordinates of the inner image residing inside the view.
     * @param view_ View that holds the image.
     * @return Image layout, or null if the view or its drawable is missing.
     */
    public static Object[] getImageLayout (ImageView view_)
    {
        // Slots 0 and 1 hold the horizontal and vertical offset, 2 and 3 the scaled size, 4 and 5
        // the intrinsic size, 6 and 7 the X and Y scale as Float, and 8 and 9 the view size. The
        // other values are boxed Integers, so callers cast by slot.
        Object[] result = new Object[10];

        if (view_ != null && view_.getDrawable() != null)
        {
            // Obtain the scale of the image.
            float[] matrixValues = new float[9];
            view_.getImageMatrix().getValues (matrixValues);

            float scaleX = matrixValues[Matrix.MSCALE_X];
            float scaleY = matrixValues[Matrix.MSCALE_Y];

            result[6] = scaleX;
            result[7] = scaleY;

            // Obtain the real dimensions of the image.
            Drawable _drawable = view_.getDrawable();
            int imageWidth     = _drawable.getIntrinsicWidth();
            int imageHeight    = _drawable.getIntrinsicHeight();

            result[4] = imageWidth;
            result[5] = imageHeight;

            // Calculate the actual dimensions of the scaled image.
            int scaledImageWidth  = Math.round (imageWidth  * scaleX);
            int scaledImageHeight = Math.round (imageHeight * scaleY);

            result[2] = scaledImageWidth;
            result[3] = scaledImageHeight;

            // Get the dimensions of view.
            int viewWidth  = view_.getWidth ();
            int viewHeight = view_.getHeight();

            result[8] = viewWidth;
            result[9] = viewHeight;

            // Calculate the offset to the target view's coordinates.
            int verticalOffset   = (viewHeight  - scaledImageHeight) / 2;
            int horizontalOffset = (viewWidth   - scaledImageWidth ) / 2;

            result[0] = horizontalOffset;
            result[1] = verticalOffset;

            return result;
        }

        return null;
    }

    private static long randomDelay (long from_, long to_)
    {
        // Equal bounds give a fixed delay, and a to_ of 0 returns 0 without drawing a number.
        if (from_ == to_)
            return to_;
        if (to_ == 0)
            return to_;

        Random _random = new Random();
        // The bound of nextInt is exclusive, hence the +1: for 2000..5000 it yields 0..3000, so
        // the result is 2000..5000. A bound of zero or less makes nextInt throw, so to_ must
        // exceed from_ on this path.
        int add = _random.nextInt ((int)(to_-from_)+1);

        return (int)from_ + add;
    }

    /**
     * Schedules launching of the dashboard.
     * @param minDelay_ Min delay in ms.
     * @param maxDelay_ Max delay in ms.
     */
    public static void scheduleLaunch (long minDelay_, long maxDelay_)
    {
        if (instance == null)
            return;

        SplashScreenActivity _splash    = instance;
        // Example: a draw of 3000 ms with 1200 ms already elapsed posts the launch in 1800 ms;
        // with 4000 ms elapsed, the delay clamps to 0 and the launch is immediate.
        long                 _timeSpent = System.currentTimeMillis() - _splash.startTime;
        long                 _rawDelay  = Math.max (0, randomDelay (
            minDelay_, maxDelay_
        ) - _timeSpent);

        _splash.handler.removeCallbacks (_splash.launchRunnable);
        _splash.handler.postDelayed (_splash.launchRunnable, _rawDelay);
        _splash.launchScheduled = true;
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState_ Previous saved state (Not used).
     */
    @Override
    protected void onCreate (Bundle savedInstanceState_)
    {
        super.onCreate (savedInstanceState_);
        // Set before anything else so that scheduleLaunch and launchRunnable see this activity as
        // the running splash.
        instance = this;
        handler  = new Handler();

        AppLifecycleHelper.onActivityCreated (this);

        Window _window = this.getWindow();

        int hideSystemBars = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;

        _window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | hideSystemBars);

        setContentView (R.layout.splash);
        final ImageView splashView = findViewById (R.id.splash_view);
        final ImageView splashIconHolder = findViewById (R.id.splash_icon_holder);
        // Any failure while opening the asset skips the rest of this block, leaving the icon
        // holder visible.
        try
        {
            AssetManager assetManager       = getAssets();
            InputStream inputStream         = assetManager.open (splashImageName);
            Bitmap mainBitmap               = BitmapFactory.decodeStream (inputStream);
            inputStream.close ();

            splashView.setImageBitmap (mainBitmap);
            splashIconHolder.setVisibility (View.GONE);
        }
        catch (Exception ex)
        {
        }

        // Adjust the loading circle.
        final ProgressBar loadingCircle = findViewById (R.id.splash_loading_circle);
        // Posted so it runs after layout, when the view sizes read by getImageLayout are known.
        loadingCircle.post (new Runnable()
        {
            @Override
            public void run()
            {
                loadingCircle.getIndeterminateDrawable().setColorFilter (Color.parseColor (loadingColor), PorterDuff.Mode.MULTIPLY);
                Object[] imageLayout = getImageLayout (splashView);
                int targetCoordinateX = scaleAndClamp ((float) imageLayout[6], targetX + offsetX,   (int) imageLayout[0], (int) imageLayout[8]);
                int targetCoordinateY = scaleAndClamp ((float) imageLayout[7], targetY + offsetY,   (int) imageLayout[1], (int) imageLayout[9]);
                // Uses the X scale for the size; for example, a scale of 0.5 turns 80 into 40
                // pixels.
                int loadingCircleSize = Math.round    (loadingSize * (float) imageLayout[6]);

                loadingCircle.setX (targetCoordinateX);
                loadingCircle.setY (targetCoordinateY);

                ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
                params.height = loadingCircleSize;
                params.width  = loadingCircleSize;
                loadingCircle.setLayoutParams (params);
            }
        });

        startTime = System.currentTimeMillis();
        if (!launchScheduled)
        {
            launchScheduled = true;
            handler.postDelayed (launchRunnable, randomDelay (minDelayMs, maxDelayMs));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        instance = null;

        AppLifecycleHelper.onActivityDestroyed (this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AppLifecycleHelper.onActivityStarted (this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // With instance cleared, a launch that fires after the splash has stopped starts the
        // dashboard directly and leaves the splash unfinished. The flags below drop fullscreen and
        // hidden navigation while keeping the stable layout flags.
        instance = null;
        Window _window = this.getWindow();
        _window.getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
