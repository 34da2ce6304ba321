/*
 * Keeps a full-screen tinted overlay window over other apps and paints into it a theme picture
 * that reaches from above the top of the screen down to a draggable line, leaving the area below
 * the line transparent. onStartCommand dispatches actions: the start action runs startCurtain,
 * which builds windows, receivers and a foreground notification, while the call actions only
 * change the curtain's alpha. The drag listener, the theme receiver and setup share overlayBitmap,
 * overlayCanvas, rectangle and paint; they redraw the curtain by erasing and repainting that one
 * bitmap. Setup must run in a fixed order: display state, then the curtain window, then the line
 * window, then the seekbar.
 */
package com.solvira.services;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvira.R;
import com.solvira.Utilities.AlwaysOnManager;
import com.solvira.Utilities.AppUtils;
import com.solvira.Utilities.CurtainDrawables;
import com.solvira.Utilities.KurtainAnalytics;
import com.solvira.Utilities.ServiceActions;
import com.solvira.Utilities.TimestampUtils;
import com.solvira.Utilities.ToggleClickListener;
import com.solvira.activity.SettingsActivity;
import com.solvira.receiver.ScreenLockReceiver;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CurtainServiceBeta extends Service {

    /**
     * Static, so it is shared by every instance in the process; it makes startCurtain schedule the
     * running-time counter only once until stopCurtain resets it.
     */
    public static boolean timerStarted = false;
    /**
     * Fraction from 0 to 1 used as the curtain window's alpha; it is loaded from and saved to the
     * "opacity" preference.
     */
    private float opacity = 0.5f;
    private LayoutInflater layoutInflater;
    private SharedPreferences preferences;
    private BroadcastReceiver screenLockReceiver;
    private BroadcastReceiver themeReceiver;
    private Rect rectangle;
    private Bitmap backgroundBitmap;
    private Bitmap overlayBitmap;
    private BitmapDrawable screenBackground;
    private Canvas overlayCanvas;
    private Paint paint;
    /**
     * Replaced in initDisplay and on drag; the dp default is computed from system metrics because
     * no service context exists yet when fields are initialized.
     */
    private int rectHeight = dpToPx(84);
    private int theme = 0;
    private boolean brightnessShown = false;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    private Point screenSize = new Point();
    /**
     * Raw finger position and line window position taken at ACTION_DOWN; each move adds the
     * finger's offset from here to the saved line position.
     */
    private int touchStartX;
    private int touchStartY;
    private int startLineX;
    private int startLineY;
    private WindowManager windowManager;
    private WindowManager.LayoutParams privacyLayoutParams;
    private WindowManager.LayoutParams bottomLineParams;
    private RelativeLayout privacyLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout brightnessLayout;
    private LinearLayout optionsLayout;
    ImageView brightnessLine;
    ImageView closeLine;
    ImageView settingsLine;
    ImageView openSettingsLine;
    boolean showNotifications;
    ImageView zoomLine;
    private SharedPreferences appPreferences;
    private Tracker tracker;
    int tapCount = 0;
    /**
     * Chosen in initService by API level and shared by all three overlay windows.
     */
    int windowType;
    /**
     * Not focusable keeps key input with the app underneath, and not touch modal lets touches
     * outside a window reach the windows behind it.
     */
    int layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    /**
     * The channel created in createNotificationChannel and the notification builder must use this
     * same id for the notification to post on API 26 and later.
     */
    private String notificationChannelId = "solvira_notif_foreground";

    /**
     * Converts with the system display density and truncates toward zero; for example, 84 dp at
     * density 2.625 gives 220.5 and returns 220.
     */
    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    @SuppressLint("InflateParams")
    private void showBrightnessSeekbar() {
        if (!this.brightnessShown) {
            this.brightnessLayout = (RelativeLayout) this.layoutInflater.inflate(R.layout.layout_brightness_seekbar, null);
            LinearLayout seekbarHolder = (LinearLayout) this.brightnessLayout.findViewById(R.id.brightness_seekbar_holder);
            final WindowManager.LayoutParams seekbarParams = new WindowManager.LayoutParams(this.screenWidth - dpToPx(56), dpToPx(56), this.windowType, this.layoutFlags, PixelFormat.TRANSLUCENT);
            // Moves the bar 200 px away from the vertical middle, down when the line is in the
            // upper half and up otherwise.
            if (this.bottomLineParams.y < this.screenHeight / 2) {
                seekbarParams.y += 200;
            } else {
                seekbarParams.y -= 200;
            }
            SeekBar seekBar = (SeekBar) this.brightnessLayout.findViewById(R.id.brightness_seekbar);
            seekBar.setMax(ServiceActions.seekbarMax);
            Log.e("SolviRa Beta Service", "Default opacity: " + getOpacity());
            // The progress is the opacity times 100, and onProgressChanged divides by 100, so 0.5
            // shows as 50 and 50 maps back to 0.5.
            int opacityPercent = Math.round(getOpacity() * 100.0f);
            Log.e("SolviRa Beta Service", "seekBar opacity: " + opacityPercent);
            Bundle bundleOpacity = new Bundle();
            bundleOpacity.putString("Customization_Events", "Opacity at " + TimestampUtils.getTime() + "\t" + TimestampUtils.getDate() + "is: " + opacityPercent);
            seekBar.setProgress(opacityPercent);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Bundle bundleOpacity = new Bundle();
                    bundleOpacity.putString("Customization_Events", "Opacity changed at " + TimestampUtils.getTime() + "\t" + TimestampUtils.getDate() + "to: " + (100 - Math.round(CurtainServiceBeta.this.getOpacity() * 100.0f)));
                    // Hides the bar one second after the finger lifts; the handler posts to the
                    // main thread, where this listener runs.
                    new Handler().postDelayed(new HideSeekbarTask(), 1000);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                    // Each step saves the opacity to memory and preferences, then reapplies it as
                    // the curtain's alpha, so the change shows while dragging.
                    float newOpacity = progress / 100.0f;
                    CurtainServiceBeta.this.setOpacity(newOpacity);
                    Log.e("SolviRa Beta Service", "Opacity that is put in preferences: " + newOpacity);
                    CurtainServiceBeta.this.preferences.edit().putFloat("opacity", newOpacity).apply();
                    CurtainServiceBeta.this.privacyLayoutParams.alpha = newOpacity;
                    // Only the curtain fades; the seekbar window stays fully opaque.
                    seekbarParams.alpha = 1.0f;
                    CurtainServiceBeta.this.windowManager.updateViewLayout(CurtainServiceBeta.this.privacyLayout, CurtainServiceBeta.this.privacyLayoutParams);
                    CurtainServiceBeta.this.windowManager.updateViewLayout(CurtainServiceBeta.this.brightnessLayout, seekbarParams);
                }
            });
            // Setting the flag blocks a second inflate and add while this bar is attached.
            this.brightnessShown = true;
            this.windowManager.addView(this.brightnessLayout, seekbarParams);
        }
    }

    @SuppressLint("InflateParams")
    private void showPrivacyScreen() {
        this.privacyLayout = (RelativeLayout) this.layoutInflater.inflate(R.layout.layout_privacy_screen, null);
        this.screenSize.set(this.screenWidth, this.screenHeight);
        this.privacyLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, this.windowType, this.layoutFlags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        this.privacyLayoutParams.gravity = Gravity.TOP | Gravity.START;
        this.privacyLayoutParams.alpha = getOpacity();
        this.windowManager.addView(this.privacyLayout, this.privacyLayoutParams);
    }

    @SuppressLint("InflateParams")
    private void setupBottomLine() {
        this.theme = this.appPreferences.getInt("theme", 0);
        loadBackground();
        this.preferences.edit().putString("shape", "rectangle").apply();
        // The paint uses SRC mode, so this writes opaque black over the rectangle; any transparent
        // parts of the theme picture then show black rather than the apps below.
        this.overlayCanvas.drawRect(this.rectangle, this.paint);
        // screenBackground wraps overlayBitmap, so later drawing into overlayCanvas changes this
        // background once the view is redrawn.
        this.privacyLayout.setBackground(this.screenBackground);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), this.backgroundBitmap);
        bitmapDrawable.setBounds(this.rectangle);
        bitmapDrawable.draw(this.overlayCanvas);
        int rectTopY = this.rectangle.top;
        int rectBottomY = this.rectangle.bottom;
        this.bottomLayout = (RelativeLayout) this.layoutInflater.inflate(R.layout.layout_bottomline, null);
        this.settingsLine = (ImageView) this.bottomLayout.findViewById(R.id.bottomLine_settingsLineView);
        this.zoomLine = (ImageView) this.bottomLayout.findViewById(R.id.bottomLine_zoomLineView);
        this.brightnessLine = (ImageView) this.bottomLayout.findViewById(R.id.bottomLine_brightnessLineView);
        this.closeLine = (ImageView) this.bottomLayout.findViewById(R.id.bottomLine_closeLineView);
        this.openSettingsLine = (ImageView) this.bottomLayout.findViewById(R.id.bottomLine_openSettingsLineView);
        RelativeLayout tooltipDragLayout = (RelativeLayout) this.bottomLayout.findViewById(R.id.tooltip_drag_container);
        this.optionsLayout = (LinearLayout) this.bottomLayout.findViewById(R.id.options_ll);
        this.bottomLineParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, this.windowType, this.layoutFlags, PixelFormat.TRANSLUCENT);
        this.bottomLineParams.gravity = Gravity.TOP | Gravity.START;
        this.bottomLineParams.x = 0;
        // With TOP|START gravity, x and y are offsets from the screen's top-left, so the line
        // window's top sits on the curtain's bottom edge.
        this.bottomLineParams.y = rectBottomY;
        this.windowManager.addView(this.bottomLayout, this.bottomLineParams);
        // Dragging the bottom line moves it and redraws the curtain down to its new position.
        this.zoomLine.setOnTouchListener(new View.OnTouchListener() {
            int newX;
            int newY;

            public boolean onTouch(final View view, MotionEvent motionEvent) {
                int amountOfTouches = motionEvent.getPointerCount();
                int x = (int) motionEvent.getRawX();
                int y = (int) motionEvent.getRawY();
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        CurtainServiceBeta.this.touchStartX = x;
                        CurtainServiceBeta.this.touchStartY = y;
                        CurtainServiceBeta.this.startLineX = CurtainServiceBeta.this.bottomLineParams.x;
                        CurtainServiceBeta.this.startLineY = CurtainServiceBeta.this.bottomLineParams.y;
                        Log.e("MOTION", "ACTION DOWN");
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.e("Rectangle_Position", "Rectangle Position at time: " + TimestampUtils.getTime() + "\t" + TimestampUtils.getDate() + "\n Top: " + CurtainServiceBeta.this.rectangle.top + "\n Left: " + CurtainServiceBeta.this.rectangle.left + "\n Bottom: " + CurtainServiceBeta.this.rectangle.bottom + "\n Right: " + CurtainServiceBeta.this.rectangle.right);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        CurtainServiceBeta.this.tapCount++;
                        Log.e("SolviRa Beta Service", "Swipe Down");
                        int distX = x - CurtainServiceBeta.this.touchStartX;
                        int distY = y - CurtainServiceBeta.this.touchStartY;
                        // New position is the starting position plus the finger's offset; for
                        // example, with the line at y 800 and the finger moving from 900 to 1000,
                        // the line moves to 900.
                        this.newX = CurtainServiceBeta.this.startLineX + distX;
                        this.newY = CurtainServiceBeta.this.startLineY + distY;
                        CurtainServiceBeta.this.bottomLineParams.x = this.newX;
                        CurtainServiceBeta.this.bottomLineParams.y = this.newY;
                        CurtainServiceBeta.this.windowManager.updateViewLayout(CurtainServiceBeta.this.bottomLayout, CurtainServiceBeta.this.bottomLineParams);
                        // Posted to run after the queued layout update, and it reads the line's
                        // current y.
                        CurtainServiceBeta.this.bottomLayout.post(new Runnable() {
                            public void run() {
                                int y = CurtainServiceBeta.this.bottomLineParams.y;
                                Log.e("SolviRa Beta Service", "Bottom Line Y: " + y);
                                // Erasing the whole bitmap first keeps the old curtain from
                                // showing when the line moves up. The repaint below runs only
                                // while the line is above the bottom of the screen.
                                CurtainServiceBeta.this.clearOverlay();
                                if (y < CurtainServiceBeta.this.screenHeight) {
                                    // Keeps the rectangle one screen tall with its bottom at the
                                    // line; with screenHeight 2000 and y 800 it is (0, -1200,
                                    // width, 800). Its height is therefore always screenHeight.
                                    CurtainServiceBeta.this.rectangle = new Rect(0, -(CurtainServiceBeta.this.screenHeight - y), CurtainServiceBeta.this.screenWidth, y);
                                    if (view.getId() == R.id.bottomLine_zoomLineView) {
                                        CurtainServiceBeta.this.rectHeight = CurtainServiceBeta.this.rectangle.height();
                                        Bundle bundleBottomLineZoomed = new Bundle();
                                        bundleBottomLineZoomed.putString("Bottom_Line_Dragged_to", "Bottom Line Zoomed to:" + y);
                                        bundleBottomLineZoomed.putString("New_Rectangle_height", CurtainServiceBeta.this.rectHeight + "");
                                    }
                                    CurtainServiceBeta.this.overlayCanvas.drawRect(CurtainServiceBeta.this.rectangle, CurtainServiceBeta.this.paint);
                                    BitmapDrawable curtainDrawable = new BitmapDrawable(CurtainServiceBeta.this.getResources(), CurtainServiceBeta.this.backgroundBitmap);
                                    curtainDrawable.setBounds(CurtainServiceBeta.this.rectangle);
                                    curtainDrawable.draw(CurtainServiceBeta.this.overlayCanvas);
                                    // A new drawable over the same bitmap is set, and the layout
                                    // update makes the window redraw with the repainted pixels.
                                    CurtainServiceBeta.this.screenBackground = new BitmapDrawable(CurtainServiceBeta.this.getResources(), CurtainServiceBeta.this.overlayBitmap);
                                    CurtainServiceBeta.this.privacyLayout.setBackground(CurtainServiceBeta.this.screenBackground);
                                    CurtainServiceBeta.this.windowManager.updateViewLayout(CurtainServiceBeta.this.privacyLayout, CurtainServiceBeta.this.privacyLayoutParams);
                                }
                            }
                        });
                        break;
                }
                // Every event is consumed, so the line's views get no clicks from drags.
                return true;
            }
        });
        this.brightnessLine.setOnClickListener(new ToggleClickListener() {
            @Override
            protected void onToggle(boolean toggledOn) {
                if (toggledOn) {
                    CurtainServiceBeta.this.showBrightnessSeekbar();
                } else {
                    CurtainServiceBeta.this.hideBrightnessSeekbar();
                }
            }
        });
        this.openSettingsLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A service has no activity task, so the new-task flag is required to start an
                // activity from here.
                CurtainServiceBeta.this.startActivity(new Intent(CurtainServiceBeta.this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        this.closeLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CurtainServiceBeta.this.stopCurtain();
            }
        });
        this.settingsLine.setOnTouchListener(new View.OnTouchListener() {
            // Fades the options row in over 300 ms when it is gone; otherwise fades it out and
            // sets it gone when the fade ends. The view's one animator is reused, so setting a
            // null listener on fade-in clears a pending fade-out listener that would hide the row.
            // Returning false leaves the event unconsumed.
            public boolean onTouch(View v, MotionEvent event) {
                ViewPropertyAnimator listener;
                Animator.AnimatorListener animatorListener = null;
                if (CurtainServiceBeta.this.optionsLayout.getVisibility() == View.GONE) {
                    CurtainServiceBeta.this.optionsLayout.setVisibility(View.VISIBLE);
                    CurtainServiceBeta.this.optionsLayout.setAlpha(0.0f);
                    listener = CurtainServiceBeta.this.optionsLayout.animate().alpha(1.0f).setDuration(300);
                } else {
                    listener = CurtainServiceBeta.this.optionsLayout.animate().alpha(0.0f).setDuration(300);
                    animatorListener = new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animator) {
                        }

                        public void onAnimationEnd(Animator animator) {
                            CurtainServiceBeta.this.optionsLayout.setVisibility(View.GONE);
                        }

                        public void onAnimationCancel(Animator animator) {
                        }

                        public void onAnimationRepeat(Animator animator) {
                        }
                    };
                }
                listener.setListener(animatorListener);
                return false;
            }
        });
    }

    // Loads the picture of the current theme; theme 99 is the custom picture.
    private void loadBackground() {
        if (this.theme == 99) {
            // decodeFile returns null if the stored path is missing or cannot be decoded.
            this.backgroundBitmap = BitmapFactory.decodeFile(this.appPreferences.getString("curtain_bg_path", ""));
        } else {
            Resources res = getApplicationContext().getResources();
            // theme must be a valid index into CurtainDrawables.curtainDrawables, or this throws.
            this.backgroundBitmap = BitmapFactory.decodeResource(res, CurtainDrawables.curtainDrawables[this.theme]);
        }
    }

    private void initDisplay() {
        // Reads the display size in pixels and builds the starting rectangle, the black SRC paint,
        // and the transparent full-screen ARGB_8888 bitmap, plus the canvas that draws into it.
        // Every later redraw reuses this bitmap and canvas.
        this.displayMetrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
        this.screenHeight = this.displayMetrics.heightPixels;
        this.screenWidth = this.displayMetrics.widthPixels;
        // For example, screenHeight 2000 gives a bottom edge of 800 and a starting rectangle of
        // (0, -1200, width, 800).
        this.rectHeight = (this.screenHeight / 2) - 200;
        this.rectangle = new Rect(0, -(this.screenHeight - this.rectHeight), this.screenWidth, this.rectHeight);
        this.paint = new Paint();
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint.setColor(getResources().getColor(R.color.black_color));
        this.paint.setAntiAlias(true);
        this.overlayBitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
        this.overlayBitmap.eraseColor(Color.TRANSPARENT);
        this.screenBackground = new BitmapDrawable(getResources(), this.overlayBitmap);
        this.overlayCanvas = new Canvas(this.overlayBitmap);
        this.overlayCanvas.drawBitmap(this.overlayBitmap, new Matrix(), null);
    }

    private void onCallEnded() {
        // Restores the curtain to the stored opacity. The null checks cover a call action that
        // arrives before startCurtain has built the windows.
        Bundle bundleCall = new Bundle();
        bundleCall.putString("Call_Events", "Call ended at:" + TimestampUtils.getTime() + "on: " + TimestampUtils.getDate());
        Log.e("SolviRa Beta Service", "Call ended in service");
        if (this.windowManager != null && this.privacyLayoutParams != null) {
            this.privacyLayoutParams.alpha = getOpacity();
            this.windowManager.updateViewLayout(this.privacyLayout, this.privacyLayoutParams);
        }
    }

    private void onCallReceived() {
        // Drops the curtain's alpha to 0.1 during a call without changing the stored opacity, so
        // onCallEnded can restore it.
        Bundle bundleCall = new Bundle();
        bundleCall.putString("Call_Events", "Call received at:" + TimestampUtils.getTime() + "on: " + TimestampUtils.getDate());
        Log.e("SolviRa Beta Service", "Call received in service");
        if (this.windowManager != null && this.privacyLayoutParams != null) {
            this.privacyLayoutParams.alpha = 0.1f;
            this.windowManager.updateViewLayout(this.privacyLayout, this.privacyLayoutParams);
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, and they must be created before a notification on that
        // channel is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            NotificationChannel channel = new NotificationChannel(this.notificationChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private void initService() {
        // API 26 and later require TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            this.windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        this.appPreferences = getSharedPreferences("preference_name", MODE_PRIVATE);
        preferences.getBoolean("isFirstTime", true);
        this.showNotifications = this.preferences.getBoolean("should_show_notifications", true);
        Log.e("SolviRa Beta Service", "Should show notification first: " + this.showNotifications);
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        this.layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The first run stores the default of 0.5, so later reads and the seekbar start from a
        // saved value.
        if (this.preferences.contains("opacity")) {
            setOpacity(this.preferences.getFloat("opacity", 0.5f));
        } else {
            setOpacity(0.5f);
            this.preferences.edit().putFloat("opacity", 0.5f).apply();
        }
        getSharedPreferences("preference_name", MODE_PRIVATE).edit().putString("mask_type", "solvira_type").apply();
        // Each step depends on state from the one before: the canvas and rectangle, then
        // privacyLayout, then bottomLineParams for the seekbar's position.
        initDisplay();
        showPrivacyScreen();
        setupBottomLine();
        showBrightnessSeekbar();
        // The seekbar is shown once at start and removed after four seconds.
        new Handler().postDelayed(new HideSeekbarTask(), 4000);
        registerScreenReceiver();
    }

    private void hideBrightnessSeekbar() {
        // removeView throws when the bar is not attached; the error is printed and brightnessShown
        // keeps its old value.
        try {
            this.windowManager.removeView(this.brightnessLayout);
            this.brightnessShown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearOverlay() {
        // This only clears pixels; callers must repaint the curtain and make the view redraw.
        this.overlayBitmap.eraseColor(Color.TRANSPARENT);
    }

    private void registerScreenReceiver() {
        // ScreenLockReceiver gets screen on and off, answer and user-present broadcasts.
        IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.ANSWER");
        filter.addAction("android.intent.action.USER_PRESENT");
        this.screenLockReceiver = new ScreenLockReceiver();
        registerReceiver(this.screenLockReceiver, filter);
        // change_curtain carries the theme to show: a previewed page, or the saved one put back.
        this.themeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives theme 0. The curtain is repainted in its current rectangle
                // with the new picture.
                CurtainServiceBeta.this.theme = intent.getIntExtra("theme", 0);
                CurtainServiceBeta.this.loadBackground();
                CurtainServiceBeta.this.clearOverlay();
                CurtainServiceBeta.this.overlayCanvas.drawRect(CurtainServiceBeta.this.rectangle, CurtainServiceBeta.this.paint);
                BitmapDrawable curtainDrawable = new BitmapDrawable(CurtainServiceBeta.this.getResources(), CurtainServiceBeta.this.backgroundBitmap);
                curtainDrawable.setBounds(CurtainServiceBeta.this.rectangle);
                curtainDrawable.draw(CurtainServiceBeta.this.overlayCanvas);
                // The bitmap changed in place, so invalidating makes the curtain redraw it.
                CurtainServiceBeta.this.privacyLayout.invalidate();
            }
        };
        registerReceiver(this.themeReceiver, new IntentFilter("change_curtain"));
    }

    private void startForegroundNotification() {
        // Tapping the notification sends the stop action back to this service, and onStartCommand
        // then runs stopCurtain. FLAG_CANCEL_CURRENT replaces any earlier pending intent.
        Intent intentToStopService = new Intent(this, CurtainServiceBeta.class);
        intentToStopService.setAction(ServiceActions.stopForegroundAction);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, this.notificationChannelId);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name) + " Beta is VISIBLE");
        mBuilder.setContentText("Tap here to make it INVISIBLE");
        mBuilder.setSmallIcon(R.mipmap.white_logo);
        mBuilder.setContentIntent(PendingIntent.getService(this, 0, intentToStopService, PendingIntent.FLAG_CANCEL_CURRENT));
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the notification stays while the service runs in the
        // foreground.
        startForeground(9999, mBuilder.build());
    }

    private void startCurtain() {
        // Stops BubbleService first so only one of the two overlays is shown.
        if (AppUtils.isServiceRunning(getApplicationContext(), BubbleService.class)) {
            Intent intentStopBubble = new Intent(getApplicationContext(), BubbleService.class);
            intentStopBubble.setAction("com.codeyeti.kurtain.action.stopforeground");
            stopService(intentStopBubble);
        }
        initService();
        // The channel is created before startForegroundNotification, which posts on it.
        createNotificationChannel();
        startForegroundNotification();
        if (!timerStarted) {
            // Ticks start at once and repeat every 1000 ms on a single background thread.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new RunningTimeCounter(this), 0, 1000, TimeUnit.MILLISECONDS);
            timerStarted = true;
        }
    }

    private void stopCurtain() {
        // Resets the flag, starts BubbleService with its start action, stops this service and
        // calls AlwaysOnManager.stop.
        timerStarted = false;
        Intent intentStopCurtain = new Intent(getApplicationContext(), BubbleService.class);
        intentStopCurtain.setAction("com.codeyeti.kurtain.action.startforeground");
        startService(intentStopCurtain);
        stopSelf();
        AlwaysOnManager.stop(this);
    }

    public float getOpacity() {
        return this.opacity;
    }

    /**
     * Only updates the field; callers persist it and update the window themselves.
     */
    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    /**
     * Returning null means clients can start the service but cannot bind to it.
     */
    public IBinder onBind(Intent arg0) {
        Log.e("SolviRa Beta Service", "CurtainServiceBeta.onBind()");
        return null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change, such as rotation, ends the curtain, because its sizes and
        // bitmap were fixed at setup.
        super.onConfigurationChanged(newConfig);
        stopCurtain();
    }

    public void onCreate() {
        super.onCreate();
        KurtainAnalytics.dispatcher.register(this);
        getApplicationContext();
        // This preferences file holds opacity, shape and notification settings, and initService
        // reads it, so it must be assigned here first.
        this.preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        Log.e("SolviRa Beta Service", "SERVICE STARTED ON CREATE");
        this.tracker = ((KurtainAnalytics) getApplication()).getDefaultTracker();
        this.tracker.enableAdvertisingIdCollection(true);
        this.tracker.setScreenName("curtain_beta");
        this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void onDestroy() {
        // Each window is removed in its own try, so a failure on one still lets the others be
        // removed.
        super.onDestroy();
        Log.e("SolviRa Beta Service", "PrivacyService.onDestroy");
        if (this.privacyLayout != null) {
            try {
                this.windowManager.removeView(this.privacyLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.bottomLayout != null) {
            try {
                this.windowManager.removeView(this.bottomLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.brightnessLayout != null) {
            try {
                this.windowManager.removeView(this.brightnessLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e("SolviRa Beta Service", this.preferences.getBoolean("should_show_notifications", true) ? "Should show notification true" : "Should show notification false");
        // Both receivers are registered together in registerScreenReceiver, so a non-null
        // screenLockReceiver also means themeReceiver is registered.
        if (this.screenLockReceiver != null) {
            unregisterReceiver(this.screenLockReceiver);
            unregisterReceiver(this.themeReceiver);
        }
        int pid = android.os.Process.myPid();
        // Killing the process also ends the counter's scheduler thread and clears the static
        // timerStarted.
        android.os.Process.killProcess(pid);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SolviRa Beta Service", "SERVICE STARTED ON START COMMAND");
        // A null intent, a missing action or an unknown action does nothing. Under START_STICKY
        // the system may restart the service with a null intent, and that restart builds no
        // curtain.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ServiceActions.startForegroundAction)) {
                startCurtain();
            } else if (intent.getAction().equals(ServiceActions.stopForegroundAction)) {
                stopCurtain();
            } else if (intent.getAction().equals(ServiceActions.callReceivedAction)) {
                onCallReceived();
            } else if (intent.getAction().equals(ServiceActions.callEndedAction)) {
                onCallEnded();
            }
        }
        return START_STICKY;
    }

    /**
     * Posted from the seekbar's release and from setup to remove the seekbar window.
     */
    class HideSeekbarTask implements Runnable {
        public void run() {
            CurtainServiceBeta.this.hideBrightnessSeekbar();
        }
    }

    // Increments a persisted counter on every tick while the curtain is running.
    private class RunningTimeCounter implements Runnable {
        private SharedPreferences prefs;

        RunningTimeCounter(Context context) {
            // Kept in its own preferences file, separate from the service's other settings.
            this.prefs = context.getSharedPreferences("com.codeyeti.kurtain.beta.sharedpref", Context.MODE_PRIVATE);
        }

        private int getRunningTimeCount() {
            return this.prefs.getInt("com.codeyeti.kurtain.beta.runningtimecount", 0);
        }

        private void setRunningTimeCount(int runningTimeCount) {
            this.prefs.edit().putInt("com.codeyeti.kurtain.beta.runningtimecount", runningTimeCount).apply();
        }

        public void run() {
            // Read, add one, write, once per tick on the executor thread; with ticks every second,
            // a stored 41 becomes 42 and the value counts roughly the seconds the curtain ran.
            int runningTimeCount = getRunningTimeCount() + 1;
            setRunningTimeCount(runningTimeCount);
            Log.v("CurtainServiceBeta", "Count:" + runningTimeCount + " at time:" + (int) (System.currentTimeMillis() / 1000));
        }
    }
}
