/*
 * Robolectric test of About's pages: the "choice" extra and each menu entry must load About.Host
 * plus the page name into the WebView and set the matching toolbar title.
 */
package com.welvavik.bloodgroupfinder;

import android.content.Intent;
import android.webkit.WebView;

import com.welvavik.bloodgroupfinder.activities.About;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the about, contact and privacy pages. */
public class AboutTest extends AppTestCase {

    /**
     * Reads the last URL handed to the WebView from Robolectric's shadow; no page is fetched.
     */
    String loaded(About about) {
        return shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    @Test
    public void choiceAndMenuLoadThePages() {
        // Choice 1 opens the privacy page and choice 0 opens the about page.
        About privacy = start(About.class, new Intent(app, About.class).putExtra("choice", 1));
        assertEquals(About.Host + "privacy", loaded(privacy));
        assertEquals("Terms & Privacy", privacy.getSupportActionBar().getTitle());

        About about = start(About.class, new Intent(app, About.class).putExtra("choice", 0));
        assertEquals(About.Host + "about", loaded(about));
        // Each menu click acts on the same running activity, so page and title must change without
        // a restart.
        shadowOf(about).clickMenuItem(R.id.contact);
        assertEquals(About.Host + "contact", loaded(about));
        assertEquals("Contact Us", about.getSupportActionBar().getTitle());
        shadowOf(about).clickMenuItem(R.id.pri);
        assertEquals(About.Host + "privacy", loaded(about));
        shadowOf(about).clickMenuItem(R.id.about);
        assertEquals(About.Host + "about", loaded(about));
        assertEquals("About Us", about.getSupportActionBar().getTitle());
    }
}
