/*
 * Exercises the static helpers of P13DefaultHelper, the P13Log wrappers and
 * P13AlertDialogCountdown under Robolectric, so Android views, the connectivity service, the log
 * buffer and the main looper all run in the JVM. Each test builds its own inputs and checks the
 * outputs directly. The tests share only the TemporaryFolder rule, which gives each test a fresh
 * directory that is deleted afterwards. The logging test changes the static P13Log.DEBUG flag and
 * sets it back to false when it ends.
 */
package com.p13.slh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class P13HelperLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stringAndCollectionChecks() {
        assertTrue(P13DefaultHelper.isStringEmptyOrNull(null));
        // A string of only whitespace counts as empty, while text with spaces around it does not.
        assertTrue(P13DefaultHelper.isStringEmptyOrNull(" \t"));
        assertFalse(P13DefaultHelper.isStringEmptyOrNull(" a "));
        assertTrue(P13DefaultHelper.isStringNotNullOrEmpty("a"));
        assertFalse(P13DefaultHelper.isNotNullOrEmpty(null));
        assertFalse(P13DefaultHelper.isNotNullOrEmpty(Collections.emptyList()));
        assertTrue(P13DefaultHelper.isNotNullOrEmpty(Arrays.asList(1)));
        assertTrue(P13DefaultHelper.containtsStringCaseInsensitive("Voucher Code", "CODE"));
        // The search text is matched literally: "a.b" must not match "axb", so the dot is not
        // taken as a regex wildcard.
        assertFalse(P13DefaultHelper.containtsStringCaseInsensitive("Voucher axb", "a.b"));
        // A line break inside the text must not stop a match in the second line.
        assertTrue(P13DefaultHelper.containtsStringCaseInsensitive("Voucher\nCode", "code"));
        assertEquals(7, P13DefaultHelper.makePositive(-7));
        // Both bounds are inclusive, so only 3 or 4 may come back.
        int random = P13DefaultHelper.randInt(3, 4);
        assertTrue(random == 3 || random == 4);
    }

    @Test
    public void gzipRoundTripKeepsMultiByteText() throws Exception {
        // The umlauts, ß and the dash take more than one byte in UTF-8. Repeating the phrase 20
        // times gives gzip enough repetition that the compressed array is shorter than the text's
        // char count.
        String text = "Gutschein für Wien – ÄÖÜ ß ".repeat(20);
        byte[] compressed = P13DefaultHelper.compress(text);
        assertTrue(compressed.length < text.length());
        assertEquals(text, P13DefaultHelper.decompress(compressed));
        // A null array gives null back instead of throwing.
        assertNull(P13DefaultHelper.decompress(null));
    }

    @Test
    public void urlEncodingAndFormatting() {
        // Form encoding turns the space into "+" and percent-escapes "&" and "=". The "ä" becomes
        // its two UTF-8 bytes, C3 A4.
        assertEquals("a+b%26c%3D%C3%A4", P13DefaultHelper.encodeUrlParam("a b&c=ä"));
        // encodeUrl escapes the space in the path as %20 and leaves the query as it is. A string
        // that does not parse as a URL gives null.
        assertEquals("http://example.org/a%20b?q=1", P13DefaultHelper.encodeUrl("http://example.org/a b?q=1"));
        assertNull(P13DefaultHelper.encodeUrl("no url"));
        // Meters are cut to whole numbers: 105.3 gives "105 m". The switch to kilometres happens
        // only above 1000, since 1000 still gives "1000 m". Kilometres are truncated as well, so
        // 1921.3 gives "1 km", not 2.
        assertEquals("105 m", P13DefaultHelper.formatMetersToString(105.3f));
        assertEquals("1000 m", P13DefaultHelper.formatMetersToString(1000f));
        assertEquals("1 km", P13DefaultHelper.formatMetersToString(1921.3f));
        // With SI units (true) the base is 1000: 999 stays in bytes and 1500 / 1000 gives 1.5 kB.
        // With binary units the base is 1024: 1536 / 1024 gives 1.5 KiB and 2097152 / 1024² gives
        // 2.0 MiB, always with one decimal.
        assertEquals("999 B", P13DefaultHelper.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", P13DefaultHelper.humanReadableByteCount(1500, true));
        assertEquals("1.5 KiB", P13DefaultHelper.humanReadableByteCount(1536, false));
        assertEquals("2.0 MiB", P13DefaultHelper.humanReadableByteCount(2 * 1024 * 1024, false));
    }

    @Test
    public void filesAreSavedCopiedAndTheirExtensionRead() throws Exception {
        // save writes the stream's bytes into the file and copy then duplicates that file, so the
        // byte check on the copy proves both steps.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("voucher list".getBytes());
        File saved = new File(folder.getRoot(), "list.tar.gz");
        P13DefaultHelper.save(bytes, saved);
        File copy = new File(folder.getRoot(), "copy.txt");
        P13DefaultHelper.copy(saved, copy);

        assertArrayEquals("voucher list".getBytes(), Files.readAllBytes(copy.toPath()));
        // Only the part after the last dot counts, so "list.tar.gz" gives "gz". A file that does
        // not exist gives null even though its name has an extension.
        assertEquals("gz", P13DefaultHelper.getExtention(saved));
        assertNull(P13DefaultHelper.getExtention(new File(folder.getRoot(), "missing.png")));
    }

    @Test
    public void viewsNetworkAndFieldChecks() {
        // setupActivity runs the activity through create, start and resume, so views can be built
        // with a live context.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout root = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        TextView first = new TextView(activity);
        TextView deep = new TextView(activity);
        inner.addView(deep);
        root.addView(inner);
        root.addView(first);
        // Breadth-first order: the root itself, then its direct children in the order they were
        // added (inner, first), then the grandchild deep.
        assertEquals(Arrays.<View>asList(root, inner, first, deep), P13DefaultHelper.getAllChildrenBFS(root));

        EditText field = new EditText(activity);
        field.setText("  ");
        // Two spaces count as empty, so the call returns false and sets the given message as the
        // field's error.
        assertFalse(P13DefaultHelper.validateTextFieldForEmpty(field, "required", true));
        assertEquals("required", field.getError().toString());
        field.setText("1001");
        assertTrue(P13DefaultHelper.validateTextFieldForEmpty(field, "required", true));

        // Robolectric starts with an active network. Clearing the active NetworkInfo on the shadow
        // ConnectivityManager makes the helper report no network.
        assertTrue(P13DefaultHelper.isNetworkAvailable(activity));
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(P13DefaultHelper.isNetworkAvailable(activity));
    }

    @Test
    public void debugLoggingIsGatedByDebugAndTagsAreShortened() {
        // With DEBUG off, debugLog drops its message, while errorLog still writes one.
        P13Log.DEBUG = false;
        P13Log.debugLog("Helper", "hidden");
        P13Log.errorLog("Helper", "shown");
        P13Log.DEBUG = true;
        P13Log.debugLog("Helper", "visible");
        // A blank message produces no "Helper" entry even with DEBUG on, which is why exactly two
        // entries are expected below.
        P13Log.debugLog("Helper", " ");
        P13Log.errorLog("AVeryLongTagThatIsCutAt20", "cut");
        // Resetting the static flag keeps it from carrying over into other tests.
        P13Log.DEBUG = false;

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Helper");
        assertEquals(2, logs.size());
        assertEquals("shown", logs.get(0).msg);
        assertEquals("visible", logs.get(1).msg);
        // Tags are cut to their first 20 characters, so the long tag is logged as
        // "AVeryLongTagThatIsCu".
        assertEquals("cut", ShadowLog.getLogsForTag("AVeryLongTagThatIsCu").get(0).msg);
    }

    @Test
    public void countdownShowsTheTimeOnOkThenDismissesAndCallsBack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Redeemed").setPositiveButton("OK", null).create();
        dialog.show();
        boolean[] finished = {false};
        // The countdown runs 65500 ms in total and ticks every 1000 ms, updating the given dialog.
        P13AlertDialogCountdown countdown = new P13AlertDialogCountdown(65500, 1000, dialog);
        countdown.setFinishCallback(() -> finished[0] = true);

        countdown.start();
        shadowOf(Looper.getMainLooper()).idle();
        // After the first tick the positive button shows the remaining time as mm:ss: 65500 ms
        // holds 65 whole seconds, shown as 01:05.
        assertEquals("OK ( 01:05 )", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // After 65 seconds the 65.5 s total has not yet run out, so the dialog stays open and the
        // callback has not run. Two more seconds pass the end, which dismisses the dialog and
        // calls the callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(dialog.isShowing());
        assertFalse(finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertTrue(finished[0]);
    }
}
