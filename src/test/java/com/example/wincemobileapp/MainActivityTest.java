/*
 * Robolectric tests drive MainActivity from its launcher intent and check the booking form, the
 * semicolon-separated bookings file and the XML log in the public Downloads folder, and the
 * barcode scan round trip. Each test first calls start, which sets the simulated external-storage
 * state. It then fills and reads fields through the type and text helpers and reads the written
 * files with read.
 */
package com.example.wincemobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Tests expect the bookings and XML files in this simulated Downloads directory.
     */
    private final File bookings = new File(downloads, "WINCEMobileApp.TXT");

    /** Starts the app as the launcher does: the manifest's launcher intent, its activity set up. */
    private MainActivity start(String storageState) {
        // Later writes in the test see this state unless a test changes it, as the storage test
        // does midway.
        ShadowEnvironment.setExternalStorageState(storageState);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.wincemobileapp");
        // Fails if the manifest's launcher entry resolves to any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so views are attached and
        // isShown can be true.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static String text(Activity a, int id) {
        // The cast throws ClassCastException if the id names a view that is not an EditText.
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launcherStartsTheBookingForm() {
        MainActivity a = start(Environment.MEDIA_MOUNTED);
        int[] ids = {R.id.editTextuser, R.id.editTextfeld1, R.id.editTextfeld2, R.id.editTextartnr, R.id.editTextmenge,
                R.id.checkBoxautomenge, R.id.buttonabgang, R.id.buttonzugang, R.id.buttoninventur};
        for (int id : ids) assertTrue(a.findViewById(id).isShown());
        ImageButton scan = (ImageButton) a.findViewById(R.id.imageButtonbarcode);
        assertTrue(scan.isShown());
        // Checks that the button's icon was built from the barcode drawable resource, not just
        // that some image is set.
        assertEquals(R.drawable.barcode, shadowOf(scan.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookingsAppendLinesUnderOneHeaderAndClearTheInput() throws Exception {
        MainActivity a = start(Environment.MEDIA_MOUNTED);
        type(a, R.id.editTextuser, "Meier");
        type(a, R.id.editTextfeld1, "F1");
        type(a, R.id.editTextfeld2, "F2");
        type(a, R.id.editTextartnr, "4711");
        type(a, R.id.editTextmenge, "3");
        a.findViewById(R.id.buttonabgang).performClick();
        assertEquals("", text(a, R.id.editTextartnr));
        assertEquals("", text(a, R.id.editTextmenge));

        // With this box ticked, the quantity survives a booking: after Zugang with 5, the field
        // still reads 5, so Inventur books 5 without retyping.
        a.findViewById(R.id.checkBoxautomenge).performClick();
        type(a, R.id.editTextartnr, "4712");
        type(a, R.id.editTextmenge, "5");
        a.findViewById(R.id.buttonzugang).performClick();
        assertEquals("5", text(a, R.id.editTextmenge));
        type(a, R.id.editTextartnr, "4713");
        a.findViewById(R.id.buttoninventur).performClick();

        // The limit of -1 keeps the trailing empty piece, so a file ending in CRLF gives five
        // pieces: header, three bookings, then "".
        String[] lines = read(bookings).split("\r\n", -1);
        assertEquals(5, lines.length);
        assertEquals("Type;User;Date;ArtNr;StorageLocation;Value;TextF1;TextF2", lines[0]);
        // The date varies per run, so any non-empty field without a semicolon is accepted, and the
        // storage-location column stays empty.
        assertTrue(lines[1], lines[1].matches("101 Abgang;Meier;[^;]+;4711;;3;F1;F2"));
        assertTrue(lines[2], lines[2].matches("201 Zugang;Meier;[^;]+;4712;;5;F1;F2"));
        assertTrue(lines[3], lines[3].matches("301 Inventur;Meier;[^;]+;4713;;5;F1;F2"));
        assertEquals("", lines[4]);
    }

    @Test
    public void noLineWithoutArticleNumberQuantityOrMountedStorage() {
        MainActivity a = start(Environment.MEDIA_MOUNTED);
        type(a, R.id.editTextmenge, "3");
        // Article number is still empty, so this click must not create the file.
        a.findViewById(R.id.buttonabgang).performClick();
        type(a, R.id.editTextartnr, "4711");
        type(a, R.id.editTextmenge, "");
        // While storage is mounted the call returns true even though an empty quantity means no
        // line is written.
        assertTrue(a.writeFileExternalStorage("201 Zugang"));
        assertFalse(bookings.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        type(a, R.id.editTextmenge, "3");
        // With storage unmounted the write reports false and shows a toast, and still no file
        // appears.
        assertFalse(a.writeFileExternalStorage("101 Abgang"));
        assertEquals("Nothing mounted", ShadowToast.getTextOfLatestToast());
        assertFalse(bookings.exists());
    }

    @Test
    public void write2XmlAppendsOneUserDataDocumentPerCall() throws Exception {
        MainActivity a = start(Environment.MEDIA_MOUNTED);
        type(a, R.id.editTextuser, "Meier");
        a.Write2XML("Abgang");
        a.Write2XML("Inventur");
        String xml = read(new File(downloads, "userData.XML"));
        // Counting the pieces of a split by "<userData>" minus one gives its occurrence count, so
        // two calls must give exactly 2.
        assertEquals(2, xml.split("<userData>", -1).length - 1);
        assertTrue(xml, xml.contains("<userData><User>Meier</User><Type>Abgang</Type><Date>"));
        assertTrue(xml, xml.contains("<userData><User>Meier</User><Type>Inventur</Type><Date>"));
    }

    @Test
    public void barcodeButtonScansIntoTheArticleNumber() {
        MainActivity a = start(Environment.MEDIA_MOUNTED);
        type(a, R.id.editTextartnr, "4711");
        // A result delivered under request code 1 before any scan was started leaves the article
        // number unchanged.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "999"));
        assertEquals("4711", text(a, R.id.editTextartnr));

        a.findViewById(R.id.imageButtonbarcode).performClick();
        // The scan button must start an activity for a result using the zxing SCAN action,
        // addressed explicitly to CaptureActivity and resolvable in this package.
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertNotNull(a.getPackageManager().resolveActivity(scan.intent, 0));

        // receiveResult delivers the result under the request code the activity used when starting
        // the scan, so this time it fills the article number.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        assertEquals("4006381333931", text(a, R.id.editTextartnr));

        // Launching the scanner with the same intent shows that its barcode view inflates.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        assertNotNull(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
    }
}
