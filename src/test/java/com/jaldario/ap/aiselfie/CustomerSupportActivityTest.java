/*
 * Checks that each control on the support screen starts the expected intent. The contact button
 * builds a mail intent whose subject includes the manufacturer and model set through ShadowBuild.
 * Two other buttons open a store page and the system TTS settings, the policy link starts a view
 * intent for a result, and the toolbar's app-info item is handled. ShadowActivity queues started
 * intents in order, so each getNextStartedActivity pops the intent from the click just before it.
 */
package com.jaldario.ap.aiselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportActivityTest {

    @Test
    public void buttonsLinkAndMenuOpenTheirTargets() {
        // A fixed manufacturer and model make the generated mail subject predictable.
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("M1");
        CustomerSupportActivity activity = Robolectric.buildActivity(CustomerSupportActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);

        activity.findViewById(R.id.supportContactButton).performClick();
        assertEquals("mailto:support@apps.example?subject=[AS][Maker M1] AI Selfie",
                screen.getNextStartedActivity().getDataString());
        activity.findViewById(R.id.supportTtsErrorButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts",
                screen.getNextStartedActivity().getDataString());
        activity.findViewById(R.id.settingsTtsButton).performClick();
        assertEquals("com.android.settings.TTS_SETTINGS", screen.getNextStartedActivity().getAction());

        activity.findViewById(R.id.euCookieConsentLink).performClick();
        // The policy link is started for a result, so it sits in the for-result queue, not the one
        // getNextStartedActivity reads.
        Intent policy = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://apps.example/mobile-applications-policy-sp.html", policy.getDataString());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only when an item with that id exists and its
        // action was handled.
        assertTrue(menu.performIdentifierAction(R.id.menu_app_info, 0));
    }
}
