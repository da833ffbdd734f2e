/*
 * Boots the app under Robolectric the way a launcher would, then prints the visible text of the
 * screen it reaches. It starts the local GatewayServer and builds InitActivity through its whole
 * lifecycle. It then prints either the latest dialog, if one is showing, or the activity's own
 * view tree. When the accept system property is true and a dialog is up, it clicks the dialog's
 * OK, builds the activity that click started from its intent, and prints that screen too.
 */
package com.torbezo.trustaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.ui.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone does: the application from the manifest, then the launcher activity, with the
 * gateway stand-in on 127.0.0.1. Prints the screen it lands on; -Daccept=true taps the privacy dialog's OK
 * and prints the screen that follows. Run: mvn -B -q test -Dtest=StartApp [-Daccept=true]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GatewayServer gateway = GatewayServer.startDefault();
        System.out.println("application " + RuntimeEnvironment.getApplication().getClass().getName()
                + ", gateway stand-in on 127.0.0.1:" + gateway.getPort());
        Activity shown = Robolectric.buildActivity(InitActivity.class).setup().get();
        print(shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Boolean.getBoolean reads a system property, so without -Daccept=true this branch is
        // skipped. The dialog checks keep the click off a dialog that is absent or already
        // dismissed.
        if (Boolean.getBoolean("accept") && dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.vsg_dialog_ok).performClick();
            Intent next = shadowOf(shown).getNextStartedActivity();
            // The started intent names its target only by class name, so the class is loaded and
            // narrowed to Activity. The intent itself is passed so the new activity receives the
            // extras it was started with.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            print(shown);
        }
        gateway.stop();
    }

    private static void print(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while it is showing, so a dismissed earlier dialog does not hide
        // the activity's own views.
        boolean inDialog = dialog != null && dialog.isShowing();
        System.out.println("== " + activity.getClass().getSimpleName() + (inDialog ? ", dialog:" : ":"));
        printTexts(inDialog ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // The return comes before the child walk, so a hidden or gone view is skipped together
        // with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text wins over hint: an empty TextView prints its hint in brackets, and an empty one
        // without a hint prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println("  [" + ((TextView) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
