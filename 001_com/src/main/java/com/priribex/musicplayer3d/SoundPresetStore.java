/*
 * Stores sound effect presets as small binary files, one per preset, named after the preset with a
 * txt extension, in a SoundEffects folder under the app's files directory. For each band of
 * DSPManager.BandLimit in order, a file holds a boolean enabled flag followed by a float gain, in
 * DataOutputStream form. Static methods seed this folder from bundled assets, copy extra files
 * from external storage, and export or import single presets through content URIs. The lazily
 * created singleton lists, reads, writes and deletes presets by name. Its save prompt passes
 * control to SaveNameListener and OverwriteConfirmListener, which both end in writePresetFile.
 */
package com.priribex.musicplayer3d;

import android.app.Service;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.UI.PanelSoundEffects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class SoundPresetStore {

    /**
     * Created by getInstance on first use and kept from then on.
     */
    private static SoundPresetStore instance;

    /**
     * Name under which savePreset stores the current settings, replacing the previous ones.
     */
    public static String customPresetName = "Custom";

    /**
     * One band's setting. Its index in a preset array is the band index used with
     * DSPManager.BandLimit.getBand.
     */
    public static class EffectBand {
        public boolean enabled;
        public float gain;
        public EffectBand(boolean enabled, float gain) {this.enabled = enabled; this.gain = gain;}
    }

    /**
     * Builds the path from AppService's files directory, so AppService.getInstance must be a
     * started Service. The folder and any missing parents are created; mkdirs' result is ignored,
     * so a folder that already exists is fine.
     */
    public static File getEffectsDirectory() {
        String dataDirectory = String.format(Locale.US, "%s/%s",
                ((Service) AppService.getInstance()).getFilesDir().getPath(),
                "SoundEffects");
        File directory = new File(dataDirectory);
        directory.mkdirs();
        return directory;
    }

    /**
     * Copies every file in the sound_effects asset folder into the effects directory, replacing
     * same-named files. Unless forced, the copy runs only while the Settings_AudioEffectsCopied
     * preference is unset. The flag is set only after all files have copied, so a failure leads to
     * another attempt next time. Returns null on success, or the exception after logging it.
     */
    static Exception copyDefaultEffects(boolean forced) {
        try {
            if (!Preferences.getPreferences(CommonUtils.getAppContext())
                    .get(Preferences.PrefKey.Settings_AudioEffectsCopied, Boolean.class) || forced) {

                String sourceDirectory = "sound_effects";
                String[] files = ((Service) AppService.getInstance()).getAssets().list(sourceDirectory);
                for (int i = 0; i < files.length; i++) {
                    String assetFile = String.format(Locale.US, "%s/%s", sourceDirectory, files[i]);
                    File outFile = new File(SoundPresetStore.getEffectsDirectory(), files[i]);
                    AndroidUtils.copyStream(
                            ((Service) AppService.getInstance()).getAssets().open(assetFile),
                            new FileOutputStream(outFile));
                }
                Preferences.getPreferences(CommonUtils.getAppContext())
                        .put(Preferences.PrefKey.Settings_AudioEffectsCopied, true, true);
            }
            return null;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            return ex;
        }
    }

    /**
     * Copies preset files from a SoundEffects folder inside the app-named folder on external
     * storage into the effects directory. A file is skipped when its name matches a bundled asset
     * or a file already present, so neither kind is replaced. Returns null on success, or the
     * logged exception; files copied before a failure stay in place.
     */
    static Exception importExternalEffects() {
        try {
            String sourceDirectory = "sound_effects";
            String[] assetFiles = ((Service) AppService.getInstance()).getAssets().list(sourceDirectory);

            String externalDirectory = String.format(Locale.US,
                    "%s/%s/%s", Environment.getExternalStorageDirectory().getPath(),
                    CommonUtils.getAppName(),
                    "SoundEffects");
            String[] externalFiles = new File(externalDirectory).list();

            String dataDirectory = String.format(Locale.US,
                    "%s/%s",
                    ((Service) AppService.getInstance()).getFilesDir().getPath(),
                    "SoundEffects");
            String[] dataFiles = new File(dataDirectory).list();

            // list() gives null while the external folder does not exist: nothing to import
            for (int i = 0; externalFiles != null && i < externalFiles.length; i++) {
                if (!CommonUtils.containsString(assetFiles, externalFiles[i]) &&
                        !CommonUtils.containsString(dataFiles, externalFiles[i])) {
                    File sourceFile = new File(externalDirectory, externalFiles[i]);
                    File destFile = new File(String.format(Locale.US,
                            "%s/%s/%s",
                            ((Service) AppService.getInstance()).getFilesDir().getPath(),
                            "SoundEffects",
                            externalFiles[i]));
                    AndroidUtils.copyStream(sourceFile, destFile, false);
                }
            }

            return null;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            return ex;
        }

    }

    /**
     * Copies the named file from the effects directory to the given URI and shows a toast with the
     * outcome. presetName is used as the file name as given, so unlike readPreset it must include
     * the extension. If anything throws, the document at the URI is deleted. A copy that only
     * reports an error message leaves the document in place.
     */
    public static void exportPreset(Context context, String presetName, Uri uri) {
        try {
            File inputFile = new File(context.getFilesDir().getAbsolutePath() +
                    "/" + "SoundEffects" + "/" + presetName);

            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            // An empty message from copyStream means the copy succeeded.
            final String errorMessage = AndroidUtils.copyStream(new FileInputStream(inputFile), outputStream);
            if (errorMessage.length() == 0) {
                AndroidUtils.showToast(context, AndroidUtils.getFileNameWithoutExtension(inputFile) + " exported...", Toast.LENGTH_SHORT);
            } else {
                AndroidUtils.showToast(context, "Error: Export failed!", Toast.LENGTH_SHORT);
                CommonUtils.logException(new Exception("Error: Export failed! " + errorMessage));
            }
        } catch (Exception ex) {
            CommonUtils.logException(ex);
            AndroidUtils.showToast(context, "Error: Export failed!", Toast.LENGTH_SHORT);
            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }

    }

    /**
     * Copies the file under the last segment of the URI path, replacing any same-named preset. It
     * then reads the file back as a preset and deletes it if copying or reading fails or any gain
     * is out of range; a same-named preset is then put back.
     */
    public static void importPreset(Context context, Uri inputUri) {
        File outputFile = null, keptFile = null;
        try {

            String [] pathFragments = inputUri.getPath().split("/");
            outputFile = new File(context.getFilesDir().getAbsolutePath() +
                    "/" + "SoundEffects" + "/" + pathFragments[pathFragments.length-1]);
            // A same-named preset is set aside until the copy has been read as a preset.
            keptFile = new File(outputFile.getPath() + ".kept");
            // When no same-named preset exists, the rename returns false and keptFile is never
            // created, so the finally block has nothing to restore.
            outputFile.renameTo(keptFile);

            final String errorMessage = AndroidUtils.copyStream(context.getContentResolver().openInputStream(inputUri), new FileOutputStream(outputFile));
            if (errorMessage.length() == 0) {

                // Reading back checks that the file holds at least one boolean and one float per
                // band; readPreset returns null for a shorter file. Trailing extra bytes are not
                // checked.
                EffectBand [] effectBands = SoundPresetStore.getInstance().readPreset(AndroidUtils.getFileNameWithoutExtension(outputFile));
                if(effectBands == null){
                    outputFile.delete();
                    AndroidUtils.showToast(context, "Error: Selected File is NOT a Music3D Sound Preset File!(1)", Toast.LENGTH_SHORT);
                    CommonUtils.logException(new Exception("Error: Selected File is NOT a Music3D Sound Preset File!(1)"));
                    return;
                }
                // every band value must lie within that band's allowed range
                for (int i = 0; i < effectBands.length; i++) {
                    // The limits for index i come from getBand(i), and a gain exactly equal to
                    // either limit is accepted.
                    if(effectBands[i].gain > DSPManager.BandLimit.getBand(i).maxValue
                            || effectBands[i].gain < DSPManager.BandLimit.getBand(i).minValue)
                    {
                        AndroidUtils.showToast(context, "Error: Selected File is NOT a Music3D Sound Preset File!(2)", Toast.LENGTH_SHORT);
                        CommonUtils.logException(new Exception("Error: Selected File is NOT a Music3D Sound Preset File!(2)"));
                        outputFile.delete();
                        return;
                    }
                }
                AndroidUtils.showToast(context, AndroidUtils.getFileNameWithoutExtension(outputFile) + " is Imported...", Toast.LENGTH_SHORT);
                if(PanelSoundEffects.getInstance() != null){
                    // The effects panel is refreshed only if it exists, and it receives the
                    // imported preset's name.
                    PanelSoundEffects.getInstance().loadPresetTabs(AndroidUtils.getFileNameWithoutExtension(outputFile));
                }

            } else {
                outputFile.delete();
                AndroidUtils.showToast(context, "Error:" + errorMessage, Toast.LENGTH_SHORT);
                CommonUtils.logException(new Exception("Sound Effect file import failed: Error:" + errorMessage));
            }
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        } finally {
            // The set-aside preset comes back unless the import took its place.
            if (keptFile != null && !outputFile.exists()) keptFile.renameTo(outputFile);
            if (keptFile != null) keptFile.delete();
        }

    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SoundPresetStore() {
        try {
            directory = getEffectsDirectory();
            if (!directory.exists())
                directory.mkdirs();
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        }
    }

    public static SoundPresetStore getInstance() {
        if (instance == null)
            instance = new SoundPresetStore();
        return instance;
    }

    File directory = null;
    String extension = "txt";

    /**
     * Returns the .txt presets sorted by file name, none if restoring the bundled ones adds none.
     */
    private File[] listPresetFiles() {
        File[] presetFiles = directory.listFiles(new ExtensionFilter());
        if (presetFiles == null || presetFiles.length == 0) {
            // no presets yet: restore the bundled ones and list again, once
            copyDefaultEffects(true);
            presetFiles = directory.listFiles(new ExtensionFilter());
            if (presetFiles == null) return new File[0];
        }
        // Sorted with AndroidUtils.FileNameComparator. toArray refills the original array because
        // it has exactly the list's size.
        ArrayList list = new ArrayList(presetFiles.length);
        list.addAll(Arrays.asList(presetFiles));
        Collections.sort(list, new AndroidUtils.FileNameComparator());
        presetFiles = (File[]) list.toArray(presetFiles);
        return presetFiles;
    }

    /**
     * Every preset can be deleted or overwritten; the name is not consulted.
     */
    public boolean isReadOnly(String presetName) {
        return false;
    }

    /**
     * Returns false if the preset file does not exist or cannot be deleted.
     */
    public boolean deletePreset(String presetName) {
        File presetFile = new File(directory,
                String.format("%s.%s", presetName, extension));
        return presetFile.delete();
    }

    /**
     * The extension is stripped from each name, so the names can go straight to readPreset and
     * deletePreset.
     */
    public String[] listPresetNames() {
        File[] presetFiles = listPresetFiles();
        String[] presetNames = new String[presetFiles.length];
        for (int i = 0; i < presetFiles.length; i++) {
            presetNames[i] = AndroidUtils.getFileNameWithoutExtension(presetFiles[i]);
        }
        return presetNames;
    }

    /**
     * Returns one band per DSPManager.BandLimit value, reading a boolean and then a float for
     * each. It returns null, after logging, if the file is missing or too short. The stream is
     * closed whenever it was opened.
     */
    public EffectBand[] readPreset(String presetName) {
        DataInputStream in = null;
        try {
            File inputFile = new File(directory,
                    String.format("%s.%s", presetName, extension));
            in =
                    new DataInputStream(new FileInputStream(inputFile));
            // The band count comes from the enum, not from the file. Each pair takes five bytes,
            // one for the boolean and four for the float, so with five bands the file needs at
            // least 25 bytes.
            EffectBand[] effectBands = new EffectBand[DSPManager.BandLimit.values().length];
            for (int i = 0; i < effectBands.length; i++) {
                boolean enabled = in.readBoolean();
                float gain = in.readFloat();
                effectBands[i] = new EffectBand(enabled, gain);
            }

            return effectBands;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Replaces the Custom preset with the given bands, with no prompt and no callback.
     */
    public void savePreset(EffectBand[] effectBands) {
        File outputFile = new File(directory,
                String.format("%s.%s", customPresetName, extension));
        if (outputFile.exists())
            outputFile.delete();
        writePresetFile(outputFile, effectBands, null);
    }

    /**
     * Shows a name dialog whose text field is built on the service context. The answer goes to
     * SaveNameListener, which writes the file or asks about overwriting first.
     */
    public void promptSavePreset(EffectBand[] effectBands, ResultCallback callback) {
        EditText nameInput = new EditText(AppService.getInstance());
        nameInput.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AndroidUtils.showSimpleDialog(MainActivity.getInstance(),
                CommonUtils.getStringOrEmpty(R.string.save_effects),
                "", nameInput,
                AndroidUtils.DialogButtons.OkCancel,
                new SaveNameListener(this, nameInput, effectBands, callback));
    }

    /**
     * Writes enabled and gain for every band in array order, the layout readPreset expects. On
     * success the callback gets {true, the name without extension}; on failure it gets {false}.
     * The success call runs inside the try, before the stream closes, so an exception thrown by
     * the callback itself also produces a {false} report.
     */
    final void writePresetFile(File file, EffectBand [] effectBands, ResultCallback callback) {
        DataOutputStream out = null;
        boolean saved = false;
        try {
            out = new DataOutputStream(new FileOutputStream(file));
            for (int i = 0; i < effectBands.length; i++) {
                out.writeBoolean(effectBands[i].enabled);
                out.writeFloat(effectBands[i].gain);
            }
            if(callback != null) callback.onResult(new Object [] {true, AndroidUtils.getFileNameWithoutExtension(file)}, null);
            saved = true;
        } catch (Exception ex) {
            CommonUtils.logException(ex);
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
        // failure is reported only after the stream has been closed
        if(!saved && callback != null) callback.onResult(new Object [] {false}, null);
    }

    /**
     * Reads the store's extension field, which is why it is an inner class. It keeps only files
     * whose extension equals txt, as returned by getFileExtension.
     */
    private class ExtensionFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return AndroidUtils.getFileExtension(file, false).equals(extension);
        }
    }


}
