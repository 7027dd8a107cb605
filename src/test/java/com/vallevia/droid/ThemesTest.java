/*
 * Walks the theme screens from Settings: light and dark modes, accents, the looks in the Android
 * and iOS groups, custom themes and language switches. Each test starts on a fresh Home with
 * Settings open and closes the phone afterwards. look compares Home's appearance by starting a
 * fresh Home, taking a screenshot and returning one pixel plus whether the snow and shimmer views
 * are present. themes, group, hold and swatch move through the theme screens and pick things
 * inside them.
 */
package com.vallevia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Themes: groups, modes, accents, each look on Home, and custom themes. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    final Phone phone = new Phone();
    HomeActivity home;
    Activity settings;

    @Before public void start() throws Exception {
        home = phone.start();
        phone.tap(home, "Settings");
        settings = phone.next(home);
    }

    @After public void stop() { phone.close(); }

    /**
     * Each call taps Theme on the settings screen opened in start and returns the themes screen
     * that opens.
     */
    Activity themes() throws Exception {
        phone.tap(settings, "Theme");
        return phone.next(settings);
    }

    Activity group(Activity themes, String title) throws Exception {
        phone.tap(themes, title);
        return phone.next(themes);
    }

    /** Home as it looks now: a fresh launch, as after the theme change recreated it. */
    int[] look(String name) throws Exception {
        HomeActivity fresh = phone.start();
        phone.screenshot(fresh, "home-" + name + ".png");
        View root = fresh.getWindow().getDecorView();
        // Draws the whole window into an ARGB_8888 bitmap of the same size, so single pixels can
        // be read.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Returns three values: the colour at (540, 1500), then 1 or 0 for whether a FallField and
        // a ShimmerText are present. For example, look("boykisser")[1] must be 1. The window must
        // be at least 541 by 1501 pixels for getPixel to work.
        return new int[] {shot.getPixel(540, 1500), Phone.first(root, FallField.class) == null ? 0 : 1,
                Phone.first(root, ShimmerText.class) == null ? 0 : 1};
    }

    @Test public void groupsModesAccentsAndLooks() throws Exception {
        int[] classic = look("classic");
        Activity themes = themes();
        assertNotNull(phone.find(themes, "Android"));
        assertNotNull(phone.find(themes, "iOS"));
        phone.tap(themes, "Light");
        assertTrue(Theme.isLight());
        phone.tap(themes, "Dark");
        assertTrue(!Theme.isLight());
        int before = Theme.accent();
        // Swatch index 2 must store 2 as the accent preference and change Theme.accent from its
        // earlier value.
        swatch(themes, 2).performClick();
        assertEquals(2, Prefs.ios6Accent());
        assertNotEquals(before, Theme.accent());

        Activity ios = group(themes, "iOS");
        phone.tap(ios, "iOS 26 Glass");
        assertEquals("ios26-glass", Theme.currentId());
        assertEquals("ios26_bg_dark", Decor.wallpaperName());
        int[] glass = look("glass");
        // Only the sampled pixel is compared, so the glass look must change that pixel on Home.
        assertNotEquals(classic[0], glass[0]);

        Activity android = group(themes, "Android");
        phone.tap(android, "Boykisser");
        assertEquals(1, look("boykisser")[1]);
        phone.tap(android, "Shimmer");
        assertEquals(1, look("shimmer")[2]);
        phone.tap(android, "Rubik");
        // After Rubik, Fonts.forTheme must give a typeface.
        assertNotNull(Fonts.forTheme(phone.app, true));
        phone.tap(android, "Material Expressive");
        assertTrue(Shapes.expressive());
        phone.tap(android, "Paper");
        assertTrue(Theme.isLight());
        phone.tap(android, "AMOLED");
        assertTrue(!Theme.isLight());
        // The iOS group screen opened earlier is used again here, after the Android group's taps.
        phone.tap(ios, "Frutiger Aero");
        assertEquals("frutiger_bg", Decor.wallpaperName());
        phone.tap(ios, "MiSide");
        assertEquals("miside_bg", Decor.wallpaperName());
    }

    void hold(Activity activity, String text) {
        View view = phone.find(activity, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        phone.pump();
    }

    /** The accent swatches are the round views of the Accent section. */
    static View swatch(Activity themes, int index) {
        // Swatches are matched by simple class name, in the order Phone.all returns them, and an
        // index past the last one throws.
        return Phone.all(themes.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("RoundSwatch")).get(index);
    }

    @Test public void customThemeIsMadeEditedExportedImportedAndDeleted() throws Exception {
        Activity custom = group(themes(), "Custom");
        assertNotNull(phone.find(custom, "No themes yet. Use + to make one."));
        phone.tap(custom, "Add");
        phone.answer("Copy current theme");
        Activity edit = phone.next(custom);
        phone.tap(edit, "Name");
        phone.type("Dusk");
        phone.answer("Save");
        phone.tap(edit, "Style");
        phone.answer("Flat");
        phone.tap(edit, "Accent");
        // The colour is typed into the first text field of the open dialog.
        android.widget.EditText hex = Phone.first(phone.dialog(), android.widget.EditText.class);
        hex.setText("#336699");
        phone.answer("OK");
        phone.tap(edit, "Save");
        // Saving finishes the editor, so the list must be revisited before it shows the new row.
        assertTrue(edit.isFinishing());
        phone.revisit(custom);
        assertNotNull(phone.find(custom, "Dusk"));
        Theme.Def dusk = Theme.inGroup("custom").get(0);
        assertTrue(dusk.flat());
        // "#336699" must be stored as the opaque colour 0xff336699 in the accent slot of the light
        // palette.
        assertEquals(0xff336699, dusk.light[Theme.ACCENT]);

        hold(custom, "Dusk");
        phone.answer("Export");
        File file = new File(phone.app.getCacheDir(), "dusk.senkotheme");
        // Answers the open file picker with this cache file, which the export then writes.
        phone.pick(custom, file);
        assertEquals("Theme exported", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Dusk"));

        hold(custom, "Dusk");
        // Delete is answered twice, once for the menu entry and once in the dialog that follows.
        phone.answer("Delete");
        phone.answer("Delete");
        assertNull(phone.find(custom, "Dusk"));

        phone.tap(custom, "Add");
        phone.answer("Import from file");
        // Imports the exported file back in, and the Dusk row must return.
        phone.pick(custom, file);
        assertEquals("Theme imported", ShadowToast.getTextOfLatestToast());
        assertNotNull(phone.find(custom, "Dusk"));
    }

    /** Picks a language; the open screen is re-created. */
    void choose(Activity open, String language) {
        phone.answer(language);
        // Polls until the screen where the language was picked is destroyed.
        phone.until("the open screen re-created", open::isDestroyed);
    }

    @Test public void languageSwitchesTheScreensAndCountsReadRight() throws Exception {
        phone.leave(home);
        phone.tap(settings, "Language");
        // The label is written as escapes, and the next line requires the resulting language to be
        // Tr.RUSSIAN.
        choose(settings, "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        assertEquals(Tr.RUSSIAN, Tr.language());
        HomeActivity russian = phone.launch();
        phone.until("Home in Russian", () -> phone.find(russian, "Отключено") != null);
        assertNotNull(phone.find(russian, "Нажмите, чтобы подключиться"));
        phone.tap(russian, "Настройки");
        Activity settingsRu = phone.next(russian);
        phone.leave(russian);
        assertNotNull(phone.find(settingsRu, "Язык"));
        assertNotNull(phone.find(settingsRu, "Падающий снег"));
        // Opens the servers screen directly by intent instead of going through Home.
        Activity servers = phone.open(ServerListActivity.class, new Intent(phone.app, ServerListActivity.class));
        assertNotNull(phone.find(servers, "Серверы"));
        assertNotNull(phone.find(servers, "Серверов пока нет"));
        // A count the engine reports is built into Russian with its plural.
        File links = new File(phone.app.getCacheDir(), "three.txt");
        Files.write(links.toPath(), ("vless://a@127.0.0.1:1#A\nvless://b@127.0.0.1:2#B\nvless://c@127.0.0.1:3#C\n").getBytes(StandardCharsets.UTF_8));
        phone.tap(servers, "Добавить");
        phone.answer("Импорт из файла");
        phone.pick(servers, links);
        // Importing three links must give exactly this toast, with the count 3 in its plural form.
        phone.until("the Russian count", () -> "импортировано 3 сервера".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        phone.tap(settingsRu, "Язык");
        choose(settingsRu, "\u4e2d\u6587");
        HomeActivity chinese = phone.launch();
        phone.until("Home in Chinese", () -> phone.find(chinese, "未连接") != null);
        // An error sentence or template with no Chinese yet reads in English.
        Tr.loadErrors(new java.io.ByteArrayInputStream(("The quota is used up\tКвота исчерпана\t\n"
                + "quota of %s is used up\tквота %s исчерпана\t\n").getBytes(StandardCharsets.UTF_8)));
        // Both the plain sentence and the filled-in template must come back in English, unchanged,
        // while the second language is set.
        assertEquals("The quota is used up", Tr.t("The quota is used up"));
        assertEquals("quota of Berlin is used up", Tr.t("quota of Berlin is used up"));
        phone.tap(chinese, "设置");
        Activity settingsZh = phone.next(chinese);
        phone.leave(chinese);
        assertNotNull(phone.find(settingsZh, "语言"));
        phone.tap(settingsZh, "语言");
        // Switching back to English ends the test with Home in English again.
        choose(settingsZh, "English");
        HomeActivity english = phone.launch();
        phone.until("Home in English", () -> phone.find(english, "Disconnected") != null);
    }
}
