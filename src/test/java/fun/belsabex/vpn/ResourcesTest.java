/*
 * Checks the app's compiled resources against the R class. The main theme must resolve the
 * expected primary and background colours, a toolbar title size and a drawable, and the OLED theme
 * must swap in its black surface. Each int field of every nested R class must name a resource of
 * this package with the matching type and entry name. The bundled release-notes asset must give
 * notes for the installed build with the flag both true and false.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import fun.belsabex.vpn.core.InstalledReleaseNotes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void themesResolveByTheHandWrittenIds() {
        Context themed = new ContextThemeWrapper(app, R.style.Theme_BelsaBex);
        int primary = themed.getColor(R.color.primary);
        TypedArray theme = themed.obtainStyledAttributes(new int[] {
                com.google.android.material.R.attr.colorPrimary, android.R.attr.colorBackground});
        // Index 0 is colorPrimary and index 1 is colorBackground. The default 0 is returned only
        // if the theme lacks the attribute, and then the comparison fails.
        assertEquals(primary, theme.getColor(0, 0));
        assertEquals(themed.getColor(R.color.surface), theme.getColor(1, 0));
        theme.recycle();
        TypedArray title = themed.obtainStyledAttributes(R.style.BelsaBex_ToolbarTitle,
                new int[] {android.R.attr.textSize});
        assertTrue(title.getDimension(0, 0) > 0);
        title.recycle();
        assertNotNull(themed.getDrawable(R.drawable.ic_vpn));
        // The OLED theme swaps the window surfaces for black.
        Context oled = new ContextThemeWrapper(app, R.style.Theme_BelsaBex_OLED);
        TypedArray background = oled.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        assertEquals(oled.getColor(R.color.oled_surface), background.getColor(0, 0));
        background.recycle();
    }

    @Test public void everyHandWrittenIdNamesItsCompiledResource() throws Exception {
        Resources resources = app.getResources();
        int checked = 0;
        // Every nested class of R is walked by reflection, and its simple name must equal the
        // resource type name, such as color or style.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                int id = field.getInt(null);
                String name = type.getSimpleName() + "/" + field.getName();
                assertEquals(name, "fun.belsabex.vpn", resources.getResourcePackageName(id));
                assertEquals(name, type.getSimpleName(), resources.getResourceTypeName(id));
                // Entry names may hold dots, as style names do, while field names use underscores.
                // Dots are therefore replaced before comparing, so the entry Theme.BelsaBex.OLED
                // matches the field Theme_BelsaBex_OLED.
                assertEquals(name, field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
                checked++;
            }
        }
        // The total pins the number of int ids, so adding or removing any resource id changes this
        // expected 56.
        assertEquals(56, checked);
    }

    @Test public void shippedReleaseNotesMatchTheInstalledBuild() throws Exception {
        Properties notes = new Properties();
        try (InputStream source = app.getAssets().open("release-notes.properties")) {
            notes.load(new InputStreamReader(source, StandardCharsets.UTF_8));
        }
        // The same version and build number, 1.0.43 and 93, are checked with the last argument
        // true and then false, and each call must return non-empty notes.
        assertTrue(!InstalledReleaseNotes.select(notes, "1.0.43", 93, true).isEmpty());
        assertTrue(!InstalledReleaseNotes.select(notes, "1.0.43", 93, false).isEmpty());
    }
}
