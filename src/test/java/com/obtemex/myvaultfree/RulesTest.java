/*
 * Exercises the helper rules the vault depends on, one assertion per branch: document date
 * ordering, equality after a JSON round trip, session-timeout parsing, the ads counter cycle,
 * password generation, import validation and extension lookup. Tests that touch PrefsManager or
 * ImportExporter first open MainActivity.
 */
package com.obtemex.myvaultfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obtemex.document.Document;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.auth.PrefsManager;
import app.backup.errors.ArchiveOperationException;
import app.backup.errors.DecryptionException;
import app.files.AppUtils;
import app.files.DocumentDateComparator;
import app.files.FileStorage;
import app.transfer.ImportExporter;

/** The rules the jobs rest on, each branch once. */
public class RulesTest extends VaultTest {

    @Test
    public void afternoonDocumentsSortBeforeTheMorningOfTheSameDay() {
        TimeZone zone = TimeZone.getDefault();
        // Chooses the GMT offset that puts local time in the 15:00 hour; offsets above +14 wrap by
        // 24, so UTC hour 0 gives 15, which is used as -9.
        int offset = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset > 14 ? offset - 24 : offset)));
            Document afternoon = new Document("DOC", "afternoon", "", "", "", null);
            // Uses the afternoon document's date (the first ten characters of its timestamp) at
            // 11:00, so only the hour differs and the later document must sort first.
            Document morning = new Document("DOC", "morning", "", "", "", afternoon.documentTimeStamp.substring(0, 10) + " 11:00:00");
            List<Document> documents = new ArrayList<>(List.of(morning, afternoon));
            documents.sort(new DocumentDateComparator());
            assertEquals(afternoon, documents.get(0));
        } finally {
            // Restores the default so later tests keep their own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aReloadedDocumentIsFoundInASet() {
        Document doc = new Document("DOC", "Bank", "alice", "pw", "", null);
        // The round trip builds a distinct object, so the lookup succeeds only if equals and
        // hashCode agree on its fields.
        Document reloaded = new Gson().fromJson(new Gson().toJson(doc), Document.class);
        assertTrue(new HashSet<>(List.of(doc)).contains(reloaded));
    }

    @Test
    public void sessionTimeoutIsWholeMinutesWithFiveAsFallback() {
        open(MainActivity.class, null);
        PrefsManager.prefs.edit().putString("SESSION_TIMEOUT", "2.7").apply();
        // 2.7 truncates to 2 minutes; 0.5 truncates to 0, which falls back to 5, as does
        // non-numeric text.
        assertEquals(2 * 60 * 1000L, (long) PrefsManager.getSessionTimeout());
        PrefsManager.prefs.edit().putString("SESSION_TIMEOUT", "0.5").apply();
        assertEquals(5 * 60 * 1000L, (long) PrefsManager.getSessionTimeout());
        PrefsManager.prefs.edit().putString("SESSION_TIMEOUT", "abc").apply();
        assertEquals(5 * 60 * 1000L, (long) PrefsManager.getSessionTimeout());
    }

    @Test
    public void adsCounterCyclesEveryFifthStep() {
        open(MainActivity.class, null);
        // The first increment on fresh preferences reads 2, and the value wraps from 4 to 0.
        int[] expected = {2, 3, 4, 0, 1};
        for (int count : expected) {
            PrefsManager.incrementAdsUsageCounter();
            assertEquals(count, PrefsManager.getAdsUsageCounter());
        }
    }

    @Test
    public void generatedPasswordsFollowTheirOptions() {
        assertTrue(AppUtils.generatePassword(false, false, true, "", 10).matches("Your Password: \n[!@$%&*+=]{10}"));
        assertTrue(AppUtils.generatePassword(true, false, true, "", 10).matches("Your Password: \n[A-Za-z]{8}[!@$%&*+=]{2}"));
        // A length of 2 still yields six digits; the lookaheads below require an upper-case
        // letter, a lower-case letter and a digit, and a prefix counts toward the length.
        assertTrue(AppUtils.generatePassword(false, true, false, "", 2).matches("Your Password: \n[0-9]{6}"));
        assertTrue(AppUtils.generatePassword(true, true, false, "", 8).matches("Your Password: \n(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9]).{8}"));
        assertTrue(AppUtils.generatePassword(true, true, false, "ab", 8).matches("Your Password: \nab[A-Za-z0-9]{6}"));
    }

    @Test
    public void importsRefuseWhatIsNotInVaultFormat() {
        open(MainActivity.class, null);
        assertThrows(ArchiveOperationException.class, () -> ImportExporter.importCsv("a,b\n\"x\"\n", null));
        // The vault header alone is not enough: this row under it is refused too.
        assertThrows(ArchiveOperationException.class, () -> ImportExporter.importCsv(
                ImportExporter.CSV_HEADER + "\n\"DOC\",\"Bank\",\"\",\"\",\"\",\"\"\n", null));
        assertThrows(ArchiveOperationException.class, () -> ImportExporter.importJson("{", null));
        assertThrows(ArchiveOperationException.class, () -> ImportExporter.importJson("null", null));
    }

    @Test
    public void fileExtensionsComeFromTheNameOrTheType() throws Exception {
        // The text after the last dot is the extension; a name with no dot throws
        // DecryptionException.
        assertEquals("gz", FileStorage.getFileExtension("backup.tar.gz"));
        assertThrows(DecryptionException.class, () -> FileStorage.getFileExtension("README"));
        assertEquals("mp4", FileStorage.detectFileExtension("clip", "video/mp4"));
        assertEquals("png", AppUtils.getFileExtension("content://media/image/png"));
    }
}
