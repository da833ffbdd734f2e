/*
 * Runs InitActivity's start-up privacy dialog through one sequence of starts under Robolectric.
 * Declining finishes the activity without starting anything, the dialog's one link opens
 * PrivacyActivity on an HTML page from the app's assets, and accepting starts LoginActivity. A
 * later start skips the dialog, and a stored version code that differs from the app's brings it
 * back. Each start clears ShadowDialog's record, so prompt() only sees dialogs from the newest
 * start. The steps share the app's preferences, so they must run in this order.
 */
package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.tools.PublicFun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The privacy prompt at the app's start: decline, policy page, accept once per app version. */
@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    private static InitActivity start() {
        // Without this reset, getLatestDialog could return a dialog left by an earlier start, and
        // prompt() could report a prompt that the current start never showed.
        ShadowDialog.reset();
        // setup() runs create, start and resume, so any prompt is already showing when this
        // returns.
        return Robolectric.buildActivity(InitActivity.class).setup().get();
    }

    private static Dialog prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Counts only a showing dialog that has the decline button as the prompt. Any other
        // dialog, or none, gives null, which is what the check for a skipped prompt relies on.
        return d != null && d.isShowing() && d.findViewById(R.id.vsg_dialog_decline) != null ? d : null;
    }

    @Test
    public void declineClosesAndAsksAgainAcceptGoesToLoginOncePerVersion() throws Exception {
        InitActivity init = start();
        // Nothing is started before a choice is made, so the dialog blocks the way to login.
        assertNull(shadowOf(init).getNextStartedActivity());
        prompt().findViewById(R.id.vsg_dialog_decline).performClick();
        assertTrue(init.isFinishing());
        assertNull(shadowOf(init).getNextStartedActivity());

        // next start asks again; the policy link opens the bundled page
        init = start();
        TextView text = prompt().findViewById(R.id.vsg_dialog_text);
        // Exactly one ClickableSpan is expected in the dialog text. Calling its onClick directly
        // does what a tap on the link would do.
        ClickableSpan[] link = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, link.length);
        link[0].onClick(text);
        Intent policy = shadowOf(init).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), policy.getComponent().getClassName());
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, policy).setup().get();
        // PrivacyActivity puts its WebView as the first child of this container, so getChildAt(0)
        // reaches it.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.web_view_container)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/disclaimer_en_trustaccess.html", url);
        // Strips the asset URL prefix and opens the same file through AssetManager, which proves
        // the loaded page is really bundled and holds the policy text.
        try (InputStream in = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Privacy Policy"));
        }

        // This prompt is still the one from the second start, so accepting here acts on that
        // InitActivity.
        prompt().findViewById(R.id.vsg_dialog_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        assertTrue(init.isFinishing());

        init = start();
        // On the third start the prompt is skipped, and LoginActivity is started straight away.
        assertNull(prompt());
        assertEquals(LoginActivity.class.getName(), shadowOf(init).getNextStartedActivity().getComponent().getClassName());

        // another app version asks again
        PreferenceKeyConfig.setVersionCode(init, PublicFun.getAppVersionCode(init) + 1);
        // The line above stores a version code one above the running app's. The check at start
        // then sees a mismatch, so the activity stays open with the prompt showing.
        assertFalse(start().isFinishing());
        assertTrue(prompt() != null);
    }
}
