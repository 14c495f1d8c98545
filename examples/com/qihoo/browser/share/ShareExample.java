/*
 * Drives one share end to end under Robolectric, with every input taken from system properties. It
 * installs the chosen apps on a TestHost, registers the theme and host-manager services, and can
 * write a sample image. It then calls host.share and idles the main looper until a dialog, a
 * started activity or a toast appears, plus twenty more rounds. Last, it prints the showing
 * dialog's clickable texts, every started intent, the latest toast, the listener calls and the
 * tracked events, and in native graphics mode it saves a screenshot.
 */
package com.qihoo.browser.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.browser.host.HostServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import sharex.AppEnvironment;
import sharex.EventTracker;

/**
 * Plays the browser host for one share and prints what the plug-in does. Run it with
 * mvn -B -Pexample test -Dchannel=0 -Dapps=wechat,qq ... (see README). It writes a PNG of the
 * dialog only with -Drobolectric.graphicsMode=NATIVE (x86-64 Linux); the default mode draws blank.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    /**
     * A property that is unset or set to empty falls back to def, so -Dtags= acts like no -Dtags
     * at all.
     */
    private static String prop(String name, String def) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? def : value;
    }

    @Test
    public void run() throws Exception {
        TestHost host = new TestHost().grantStorage();
        // Names are trimmed, so "wechat, qq" works. Unknown names and the empty piece left by a
        // trailing comma reach the default branch and install nothing.
        for (String app : prop("apps", "wechat,qq,weibo,whatsapp,sms").split(",")) {
            switch (app.trim()) {
                case "wechat": host.installWeChat(com.tencent.mm.opensdk.constants.Build.TIMELINE_SUPPORTED_SDK_INT); break;
                case "qq": host.install(TestHost.QQ); break;
                case "weibo": host.install(TestHost.WEIBO); break;
                case "whatsapp": host.install(TestHost.WHATSAPP); break;
                case "sms": host.install(TestHost.SMS); break;
                default: break;
            }
        }
        HostServices.ThemeService theme = new HostServices.ThemeService();
        // Boolean.parseBoolean is true only for "true" in any case, so values such as "yes" or "1"
        // leave night mode off.
        theme.nightMode = Boolean.parseBoolean(prop("night", "false"));
        HostServices.register(theme, new HostServices.HostManagerService());
        host.listen();
        // The browser host owns its download folder; the Weibo share downloads an http image into it.
        new File(AppEnvironment.getDownloadPath()).mkdirs();

        // Only the value "sample" is replaced, by the path of a 360x640 solid-colour PNG written
        // to the app's cache dir. Any other value, including the empty default, is passed to info
        // unchanged.
        String imgPath = prop("imgPath", "");
        if ("sample".equals(imgPath)) {
            File png = new File(host.app.getCacheDir(), "sample.png");
            Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3F7FBF);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            imgPath = png.getAbsolutePath();
        }
        String tags = prop("tags", "");
        // Tags are split on commas but not trimmed. The copy into an ArrayList is needed because
        // Arrays.asList gives a fixed-size list. An empty property gives null rather than an empty
        // list.
        ArrayList<String> tagList = tags.isEmpty() ? null : new ArrayList<>(Arrays.asList(tags.split(",")));
        // Integer.parseInt throws NumberFormatException for a non-numeric -Dtype or -Dchannel,
        // which fails the test before anything is shared.
        host.share(TestHost.info(Integer.parseInt(prop("type", "0")), prop("title", "A page"),
                        prop("content", "Text of the page "), prop("url", "https://news.example/a?x=1"), imgPath),
                tagList, Integer.parseInt(prop("channel", "0")), Boolean.parseBoolean(prop("showDialog", "false")), null);
        // The plug-in posts delayed work (Busy.post waits 300 ms), so the main looper's clock moves on
        // while the example waits for a dialog, a started activity or a toast; then its work settles.
        TestHost.idleUntil(50, () -> showingDialog() != null
                || shadowOf(host.app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        // A one-element array serves as a counter the lambda can change. The condition first holds
        // on its 21st check, which gives the follow-up work a bounded number of extra looper
        // rounds.
        int[] rounds = {0};
        TestHost.idleUntil(50, () -> ++rounds[0] > 20);

        // The dialog is read again after idling, since one that was shown earlier may have been
        // dismissed since.
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("dialog: " + dialog.getClass().getSimpleName());
            ArrayList<String> buttons = new ArrayList<>();
            collectButtons(dialog.getWindow().getDecorView(), buttons);
            System.out.println("visible buttons: " + buttons);
            // The graphics mode is read at run time from Robolectric's configuration registry, so
            // the same code runs in both modes.
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                screenshot(dialog);
            }
        } else {
            System.out.println("dialog: none");
        }
        Intent started;
        // getNextStartedActivity removes each intent as it returns it, unlike the peek used while
        // waiting, so each started intent is printed once, in start order.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            System.out.println("started: " + describe(started));
        }
        // Only the latest toast's text is printed, even when more than one was shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String call : host.calls) {
            System.out.println("listener: " + call);
        }
        for (EventTracker.Event event : EventTracker.getSentEvents()) {
            System.out.println("event: " + event);
        }
    }

    /**
     * Returns null both when no dialog was created and when the latest one is no longer showing.
     */
    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void screenshot(Dialog dialog) throws java.io.IOException {
        View decor = dialog.getWindow().getDecorView();
        // Math.max(1, ...) keeps createBitmap from getting a zero size, which it rejects. A decor
        // view that was never laid out, at 0x0, becomes a 1x1 bitmap.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File dir = new File("target/example");
        dir.mkdirs();
        // The file is named after the channel property, so -Dchannel=2 writes
        // target/example/channel2.png relative to the working directory, replacing any earlier
        // one.
        File file = new File(dir, "channel" + prop("channel", "0") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }

    /**
     * Walks the tree depth-first. An invisible or gone view is skipped with its whole subtree, and
     * every visible clickable TextView (Button is one) adds its text in traversal order.
     */
    private static void collectButtons(View view, ArrayList<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.isClickable()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectButtons(group.getChildAt(i), out);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        // An explicit component prints as its short flattened name. Otherwise the package is
        // printed, which is null for an intent that has neither.
        text.append(intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage());
        text.append(" action=").append(intent.getAction()).append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras are appended as key=value in the bundle's key order, with values through
            // String.valueOf, so a null value prints as "null".
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
