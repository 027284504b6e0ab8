/*
 * Stand-in for the phone that runs the app, on Robolectric (the app's host here): it starts the
 * activities that the app starts, finishes and resumes them as Android would, reads the screen
 * and its dialogs as text, and takes a person's touches, typing, back presses and barcode scans.
 * It also starts the backend stand-in (ScriptsBackend) and grants the camera, as a user would.
 */
package com.welsalor.procmart_vmi.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welsalor.procmart_vmi.backend.ScriptsBackend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The back stack, top last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

    public Device() throws IOException {
        ScriptsBackend.start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** Opens the activity as the launcher icon would, and lets it settle. */
    public Activity launch(Class<? extends Activity> activity) {
        start(new Intent(app, activity));
        step();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) {
        Class<? extends Activity> activity;
        try {
            activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            // Pauses and stops the top before the new activity is even created, whereas Android
            // first creates and resumes the new one and only then stops the old one.
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(activity, intent).setup());
    }

    /** Runs what the main thread has due, starts what was started and drops what finished. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            start(next);
        }
        boolean topFinished = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                if (i == stack.size() - 1) {
                    controller.pause().stop();
                    topFinished = true;
                }
                controller.destroy();
                stack.remove(i);
            }
        }
        if (topFinished && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds, for 10 seconds at most; the network answers meanwhile. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The views a person sees, in order: the screen's, then each dialog's; list rows included. */
    private List<View> views() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, views);
        }
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        if (view instanceof Spinner) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Every adapter item gets a freshly made row, including items a phone would have
                // scrolled off screen. Tapping such a row runs only listeners set on the row
                // itself, not the list's item click listener that a touch on a phone would fire.
                collect(list.getAdapter().getView(i, null, list), views);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    private String name(View view) {
        return view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? app.getResources().getResourceEntryName(view.getId()) : null;
    }

    /** The screen as text: a line per view that shows something, then the latest new toast. */
    public String screen() {
        StringBuilder screen = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        for (View view : views()) {
            String name = name(view);
            String line = null;
            if (view instanceof Spinner) {
                line = "{" + ((Spinner) view).getSelectedItem() + "}";
            } else if (view instanceof EditText) {
                EditText edit = (EditText) view;
                line = "[" + edit.getText() + "] hint: " + edit.getHint()
                        + (edit.getError() == null ? "" : " error: " + edit.getError());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                line = ((TextView) view).getText().toString();
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                line = "(" + view.getContentDescription() + ")";
            }
            if (line != null) {
                screen.append(name == null ? "" : name + ": ").append(line.replace("\n", " / ")).append('\n');
            }
        }
        // Only the newest toast since the last call is reported, whereas a phone would have shown
        // each earlier one as well.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            screen.append("toast: ").append(ShadowToast.getTextOfLatestToast().replace("\n", " / ")).append('\n');
        }
        return screen.toString();
    }

    /** The nth (from 1) view shown whose id name, text, hint or description is this label, or null. */
    public View find(String label, int nth) {
        for (View view : views()) {
            if (label.equals(name(view)) || label.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && (label.equals(((TextView) view).getText().toString())
                    || label.equals(String.valueOf(((TextView) view).getHint())))) {
                if (--nth == 0) return view;
            }
        }
        return null;
    }

    private View shown(String label, int nth) {
        View view = find(label, nth);
        if (view == null) {
            throw new IllegalArgumentException("nothing shown is labelled " + label);
        }
        return view;
    }

    public void tap(String label, int nth) {
        // performClick runs the listener even on a disabled view, which a touch on a phone would
        // not click.
        shown(label, nth).performClick();
        step();
    }

    public void tap(String label) {
        tap(label, 1);
    }

    public void type(String label, String text) {
        ((TextView) shown(label, 1)).setText(text);
    }

    public void pick(String label, int position) {
        ((Spinner) shown(label, 1)).setSelection(position);
        step();
    }

    /** Back cancels the dialog on top, if one shows, and else goes to the screen. */
    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                // Cancels even a dialog set as not cancelable, which Android's back key leaves
                // open.
                dialogs.get(i).cancel();
                step();
                return;
            }
        }
        top().onBackPressed();
        step();
    }

    /** The camera sees a barcode: the scanner view hands its decoded Result to its handler. */
    public void scan(String code) {
        ((ZXingScannerView.ResultHandler) top()).handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        step();
    }
}
