package net.qualavik.naturalforms;

import android.content.Context;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Scanner;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.StringUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A signed-in user on a fresh app; test templates made the way the sync stores them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String USER = "tester@mail.example";
    private static long nextTemplateId = 1000;

    @Before
    public void signIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindPreferences();
        SharedPreferenceManager.setPreference(R.string.preference_username, USER);
        SharedPreferenceManager.setPreference(R.string.preference_userId, StringUtil.MD5(USER.toUpperCase()));
        SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "true");
        SharedPreferenceManager.setPreference(R.string.preference_demo, "false");
        SharedPreferenceManager.setPreference(R.string.preference_been_synced, true);
        FileUtil.initialize(RuntimeEnvironment.getApplication());
        NaturalFormsApplication.setIsUserLoggedIn(true);
        // Rows the app caches in static fields belong to the previous test's database.
        for (String cache : new String[]{"NFXDocument.loadedDocument", "NFXTemplate.loadedTemplate"}) {
            Field field = Class.forName("net.qualavik.naturalforms.database." + cache.split("\\.")[0])
                    .getDeclaredField(cache.split("\\.")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The app keeps its preferences object, and the file provider its folders, in static fields; binds them to this test's application. */
    static void bindPreferences() throws Exception {
        Field prefs = SharedPreferenceManager.class.getDeclaredField("naturalFormsPreferences");
        prefs.setAccessible(true);
        prefs.set(null, RuntimeEnvironment.getApplication().getSharedPreferences("naturalForms", Context.MODE_PRIVATE));
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        folders.set(null, new HashMap<>());
    }

    /** The list measured and laid out on an 800 x 1200 screen, so that its rows exist as views. */
    protected static <T extends ListView> T laidOut(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list;
    }

    /** A template as the sync stores it (src/test/resources/template.json) under a new id. */
    protected static NFXTemplate template(String name) throws Exception {
        return template(name, nextTemplateId++);
    }

    protected static NFXTemplate template(String name, long id) throws Exception {
        try (InputStream in = AppTest.class.getResourceAsStream("/template.json")) {
            ObjectNode json = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(
                    new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            ((ObjectNode) json.get("model")).put("templateId", id).put("name", name);
            NFXTemplate template = new NFXTemplate();
            template.fromJson(json);
            NFXTemplate.create(template);
        }
        return NFXTemplate.queryForId(id, false);
    }

    protected static NFXDocument document(NFXTemplate template, String name) {
        return NFXDocument.createDocument(template, name, true);
    }
}
