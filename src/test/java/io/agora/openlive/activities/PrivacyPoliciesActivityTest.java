/*
 * Follows the privacy link on the login screen to PrivacyPoliciesActivity, which downloads the PDF
 * named by its url extra into the files folder and shows it with PDFView. The test reads what the
 * viewer shows by drawing it onto a bitmap canvas and taking the first text Robolectric's canvas
 * shadow recorded. A URL the stub does not serve leaves the viewer drawing nothing while the
 * screen stays open.
 */
package io.agora.openlive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.pdfview.PDFView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;

import io.agora.openlive.R;
import io.agora.openlive.TestHost;
import stubs.server.ExamServer;

/** The privacy link opens the agreement screen, which downloads the PDF and shows it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPoliciesActivityTest {
    private ExamServer server;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void linkOpensTheAgreementWhichIsDownloadedAndShown() throws Exception {
        server = TestHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(5);
        TextView text = main.findViewById(R.id.main_privacy_policies_text);
        Spanned spanned = (Spanned) text.getText();
        // links[0] is the first clickable span, and the text it covers must be exactly the link
        // sentence.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals("Privacy Policy and User Agreement.",
                spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Invoking the span's onClick starts the agreement screen without a simulated touch.
        links[0].onClick(text);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPoliciesActivity.class.getName(), opened.getComponent().getClassName());
        // The agreement URL is built from the stub server's address.
        assertEquals(server.url() + "ai_proctor/docs/agreement_en.pdf", opened.getStringExtra("url"));

        // Downloaded into the files folder and shown with its page count.
        PrivacyPoliciesActivity shown = open(opened);
        // The file is saved under the last part of the URL, agreement_en.pdf, and must not be
        // empty.
        assertTrue(new File(shown.getFilesDir(), "agreement_en.pdf").length() > 0);
        // The first text drawn is the page indicator: page 1 of a one-page document.
        assertEquals("1 / 1", drawnText(shown));
        ((ViewGroup) shown.findViewById(R.id.pdfView).getParent()).getChildAt(0).performClick();   // "back"
        assertTrue(shown.isFinishing());

        // A URL that fails leaves the screen empty.
        PrivacyPoliciesActivity empty = open(new Intent(main, PrivacyPoliciesActivity.class).putExtra("url", server.url() + "docs/missing"));
        assertEquals(null, drawnText(empty));
        assertFalse(empty.isFinishing());
    }

    /**
     * Idles 20 steps after setup so the download and PDF loading can finish before the caller
     * draws.
     */
    private static PrivacyPoliciesActivity open(Intent intent) throws InterruptedException {
        PrivacyPoliciesActivity activity = Robolectric.buildActivity(PrivacyPoliciesActivity.class, intent).setup().get();
        TestHost.idle(20);
        return activity;
    }

    /** What the PDF viewer draws, or null when it draws nothing. */
    private static String drawnText(PrivacyPoliciesActivity activity) {
        PDFView view = activity.findViewById(R.id.pdfView);
        // The 400 by 400 bitmap only gives the view a canvas to draw on; only the recorded text is
        // read back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        // Returns null when no text was drawn, otherwise the first recorded text, which for a
        // shown PDF is its page indicator.
        return shadow.getTextHistoryCount() == 0 ? null : shadow.getDrawnTextEvent(0).text;
    }
}
