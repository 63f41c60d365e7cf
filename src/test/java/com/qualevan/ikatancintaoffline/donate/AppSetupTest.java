/*
 * Runs under Robolectric to check two parts of the app setup. The first test checks that the
 * FileProvider at AUTHORITY serves a file from the app's files directory through a content URI but
 * refuses a file from the cache directory. The second checks that the single Glide module declared
 * in the manifest sets the decode format to ARGB_8888.
 */
package com.qualevan.ikatancintaoffline.donate;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

/** The file provider and the Glide setup. */
@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {
    /**
     * Must equal the provider authority declared in the manifest, or getUriForFile fails for every
     * file.
     */
    private static final String AUTHORITY = "com.qualevan.ikatancintaoffline.donate.fileprovider";

    @Test
    public void fileProviderServesAppFilesAndRefusesOthers() throws Exception {
        Context context = TestSupport.app();
        File file = new File(context.getFilesDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", AudioCacheMap.readText(in));
        }
        // The cache directory lies outside the provider's named paths, so getUriForFile must throw
        // IllegalArgumentException.
        File outside = new File(context.getCacheDir(), "secret.txt");
        try {
            FileProvider.getUriForFile(context, AUTHORITY, outside);
            throw new AssertionError("a file outside the named paths was served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void glideConfigurationFromTheManifestPrefersArgb8888() throws Exception {
        Context context = TestSupport.app();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The format is checked by reading the builder's private decodeFormat field through
        // reflection, so the test depends on that field name in the Glide library.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
