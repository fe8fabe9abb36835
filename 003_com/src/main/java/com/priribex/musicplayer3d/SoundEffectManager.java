/*
 * Manages sound-effect presets stored as files in the app-private SoundEffects folder: listing,
 * reading, saving and deleting them, importing from a document Uri or the external app folder, and
 * exporting. A preset file is a run of boolean-float pairs written with DataOutputStream, one pair
 * per DSPManager.DspParameter value, so the file format follows the number of parameters. Bundled
 * presets are copied from the sound_effects assets once, remembered by a Settings flag, and again
 * whenever no preset file can be found. The singleton holds the folder and the txt extension; the
 * save dialog reaches them and the writer through static helpers that take the instance.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.SoundEffectsPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import callbacks.AsyncCallback;

public class SoundEffectManager {

    /**
     * One parameter's on flag and level; its index in a preset array is the parameter index used
     * with DSPManager.DspParameter.getParameter.
     */
    public static class PresetValue {
        public PresetValue(boolean e, float v) {
            enabled = e;
            value = v;
        }

        public boolean enabled;
        public float value;
    }

    private static SoundEffectManager instance = null;
    /**
     * saveCurrentPreset always writes under this name, so with the txt extension it keeps
     * replacing Custom.txt.
     */
    public static String DEFAULT_PRESET_NAME = "Custom";

    private File presetDirectory = null;
    /**
     * Kept without the dot: names are built as name + "." + extension, and the filter compares it
     * with UiUtils.getFileExtension(..., false).
     */
    private String presetExtension = "txt";

    /**
     * getEffectsDirectory already creates the folder; if building the path throws, the error is
     * logged and presetDirectory stays null.
     */
    private SoundEffectManager() {

        try {
            presetDirectory = getEffectsDirectory();

            if (!presetDirectory.exists()) {
                presetDirectory.mkdirs();
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    private class PresetFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            return UiUtils.getFileExtension(pathname, false).equals(presetExtension);
        }
    }

    /**
     * Copies every asset under sound_effects into the effects folder, replacing same-named files,
     * and then sets the copied flag; with force false it does nothing once the flag is set.
     * Returns null on success, or else the logged exception; in that case files copied before the
     * failure stay and the flag stays unset.
     */
    static Exception copyBundledEffects(boolean force) {

        try {
            //##################################### COPY BUILTIN Sound Effects Files to Internal Memory ############################################
            if (!Settings.getPreferences(AppUtils.getContext()).get(Settings.PreferenceKey.Settings_AudioEffectsCopied, Boolean.class) || force) {
                String[] files = AppService.getInstance().getAssets().list("sound_effects");

                for (int i = 0; i < files.length; i++) {
                    // Asset path such as "sound_effects/Rock.txt" for an asset named Rock.txt.
                    String dir = String.format(Locale.US, "%s/%s", "sound_effects", files[i]);
                    File outputFile = new File(SoundEffectManager.getEffectsDirectory(), files[i]);
                    UiUtils.copyStream(AppService.getInstance().getAssets().open(dir), new FileOutputStream(outputFile));
                }

                Settings.getPreferences(AppUtils.getContext()).put(Settings.PreferenceKey.Settings_AudioEffectsCopied, true, true);
            }
            return null;
        } catch (Exception e) {
            AppUtils.logException(e);
            return e;
        }
    }

    /**
     * Copies each file from <external storage>/<app name>/SoundEffects into the internal folder,
     * unless that name is a bundled asset or already exists internally, so internal copies are
     * never overwritten. Files are not filtered by extension. Returns null on success or the
     * logged exception.
     */
    static Exception importExternalEffects() {
        try {
            String[] files = AppService.getInstance().getAssets().list("sound_effects");
            String dir = String.format(Locale.US, "%s/%s/%s", Environment.getExternalStorageDirectory().getPath(), AppUtils.getAppName(), "SoundEffects");
            String[] efFiles = new File(dir).list();

            String dir2 = String.format(Locale.US, "%s/%s", AppService.getInstance().getFilesDir().getPath(), "SoundEffects");
            String[] efFiles2 = new File(dir2).list();

            for (int i = 0; i < efFiles.length; i++) {
                if (!AppUtils.arrayContains(files, efFiles[i]) && !AppUtils.arrayContains(efFiles2, efFiles[i])) {
                    // Located at external storage in app folder. File not found internally
                    File inputFile = new File(dir, efFiles[i]);
                    // Separate file does not exist internally. So copy externally located file internally
                    File outputFile = new File(String.format(Locale.US, "%s/%s/%s", AppService.getInstance().getFilesDir().getPath(), "SoundEffects", efFiles[i]));
                    // Copy
                    UiUtils.copyFile(inputFile, outputFile, false);
                }
            }
            return null;
        } catch (Exception e) {
            AppUtils.logException(e);
            return e;
        }
    }

    /**
     * fileName includes its extension here, unlike the names readPreset and deletePreset take.
     * copyStream reports failure as a non-empty returned string, shown as a toast; a thrown
     * exception also makes it try to delete the target document, so no partial export stays at
     * treeUri.
     */
    public static void exportPreset(Context context, String fileName, Uri treeUri) {
        try {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/SoundEffects/" + fileName);

            String error = UiUtils.copyStream(new FileInputStream(file), context.getContentResolver().openOutputStream(treeUri));

            if (error.length() == 0) {
                UiUtils.showToast(context, UiUtils.getFileNameWithoutExtension(file) + " exported...", Toast.LENGTH_SHORT);
            } else {
                UiUtils.showToast(context, "Error: Export failed!", Toast.LENGTH_SHORT);
                AppUtils.logException(new Exception("Error: Export failed! " + error));
            }

        } catch (Exception e) {
            AppUtils.logException(e);
            UiUtils.showToast(context, "Error: Export failed!", Toast.LENGTH_SHORT);

            try {
                DocumentsContract.deleteDocument(context.getContentResolver(), treeUri);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Created on the first call; the preset folder is fixed at that point.
     */
    public static SoundEffectManager getInstance() {
        if (instance == null) {
            instance = new SoundEffectManager();
        }
        return instance;
    }

    /**
     * mkdirs runs on every call and its result is ignored, so the path is returned whether or not
     * the folder exists.
     */
    public static File getEffectsDirectory() {
        File dir = new File(String.format(Locale.US, "%s/%s", AppService.getInstance().getFilesDir().getPath(), "SoundEffects"));
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies the picked document into the internal folder under the last segment of its Uri path;
     * a path ending in /Rock.txt gives Rock.txt. It then checks the file by reading it back
     * through readPreset. A file shorter than one pair per parameter, or holding any value outside
     * its parameter's min..max, is deleted again; bytes past the last expected pair are not
     * checked. On success, a non-null SoundEffectsPanel instance reloads its tabs on the new name.
     */
    public static void importPreset(Context context, Uri treeUri) {
        try {
            String pathSegments[] = treeUri.getPath().split("/");
            String fileName = pathSegments[pathSegments.length - 1];
            File outputFile = new File(context.getFilesDir().getAbsolutePath() + "/SoundEffects/" + fileName);

            String error = UiUtils.copyStream(context.getContentResolver().openInputStream(treeUri), new FileOutputStream(outputFile));

            if (error.length() == 0) {
                SoundEffectManager.PresetValue[] values = SoundEffectManager.getInstance().readPreset(UiUtils.getFileNameWithoutExtension(outputFile));
                if (values == null) {
                    outputFile.delete();
                    UiUtils.showToast(context, "Error: Selected File is NOT a Music3D Sound Preset File!(1)", Toast.LENGTH_SHORT);
                    AppUtils.logException(new Exception("Error: Selected File is NOT a Music3D Sound Preset File!(1)"));
                } else {
                    for (int i = 0; i < values.length; i++) {
                        // One out-of-range value rejects the whole file, e.g. a stored 12 for a
                        // parameter whose max is 10.
                        if (values[i].value > DSPManager.DspParameter.getParameter(i).max || values[i].value < DSPManager.DspParameter.getParameter(i).min) {
                            UiUtils.showToast(context, "Error: Selected File is NOT a Music3D Sound Preset File!(2)", Toast.LENGTH_SHORT);
                            AppUtils.logException(new Exception("Error: Selected File is NOT a Music3D Sound Preset File!(2)"));
                            outputFile.delete();

                            return;
                        }
                    }

                    UiUtils.showToast(context, UiUtils.getFileNameWithoutExtension(outputFile) + " is Imported...", Toast.LENGTH_SHORT);

                    if (SoundEffectsPanel.getInstance() != null) {
                        SoundEffectsPanel.getInstance().loadPresetTabs(UiUtils.getFileNameWithoutExtension(outputFile));
                    }
                }
            } else {
                UiUtils.showToast(context, "Error:" + error, Toast.LENGTH_SHORT);
                AppUtils.logException(new Exception("Sound Effect file import failed: Error:" + error));
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the .txt files sorted by UiUtils.FileNameComparator. When none are found, or listing
     * fails, it copies the bundled presets again with force and repeats the listing.
     */
    private File[] listPresetFiles() {
        File[] presetFiles = presetDirectory.listFiles(new PresetFileFilter());

        if (presetFiles == null || presetFiles.length == 0) {
            // No preset files found. Copy builtin files
            copyBundledEffects(true);
            // Check for files again
            return listPresetFiles();
        }

        ArrayList<File> al = new ArrayList<File>(presetFiles.length);
        al.addAll(Arrays.asList(presetFiles));
        Collections.sort(al, new UiUtils.FileNameComparator());
        presetFiles = al.toArray(presetFiles);
        return presetFiles;
    }

    /**
     * Each value takes one boolean byte plus a four-byte float, so 10 parameters make a 50-byte
     * file. The callback gets {true, name without extension} on success and {false} on failure, in
     * both cases with a null error argument.
     */
    private void writePresetFile(File outputFile, PresetValue[] values, AsyncCallback callback) {
        DataOutputStream dos = null;

        try {
            dos = new DataOutputStream(new FileOutputStream(outputFile));
            for (int i = 0; i < values.length; i++) {
                dos.writeBoolean(values[i].enabled);
                dos.writeFloat(values[i].value);
            }
            if (callback != null) {
                callback.onResult(new Object[]{true, UiUtils.getFileNameWithoutExtension(outputFile)}, null);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
            if (callback != null) {
                callback.onResult(new Object[]{false}, null);
            }
        } finally {
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Takes the name without extension and returns File.delete's result, so false when the file is
     * absent.
     */
    public boolean deletePreset(String fileName) {
        File file = new File(presetDirectory, String.format("%s.%s", fileName, presetExtension));
        return file.delete();
    }

    public boolean isPresetProtected(String name) {
        return false;
    }

    public String[] listPresetNames() {
        File[] files = listPresetFiles();
        String[] presetNames = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            presetNames[i] = UiUtils.getFileNameWithoutExtension(files[i]);
        }
        return presetNames;
    }

    /**
     * Reads exactly one pair per DspParameter value. A missing file, or one that ends early, logs
     * the exception and returns null, which importPreset treats as not a preset.
     */
    public PresetValue[] readPreset(String fileName) {
        FileInputStream fis = null;
        try {
            File inputFile = new File(presetDirectory, String.format("%s.%s", fileName, presetExtension));
            fis = new FileInputStream(inputFile);
            DataInputStream dis = new DataInputStream(fis);

            PresetValue[] values = new PresetValue[DSPManager.DspParameter.values().length];
            for (int i = 0; i < values.length; i++) {
                boolean enabled = dis.readBoolean();
                float value = dis.readFloat();
                values[i] = new PresetValue(enabled, value);
            }

            return values;

        } catch (Exception e) {
            AppUtils.logException(e);
            return null;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * No callback is passed, so a failed write is only logged.
     */
    public void saveCurrentPreset(PresetValue[] values) {
        File output = new File(presetDirectory, String.format("%s.%s", DEFAULT_PRESET_NAME, presetExtension));

        if (output.exists()) {
            output.delete();
        }

        writePresetFile(output, values, null);
    }

    /**
     * A blank or whitespace-only name returns without saving; otherwise the name is used verbatim
     * as the file name. An existing file needs a Yes answer before it is deleted and rewritten.
     * Either way the write goes through savePresetFile, so the callback receives writePresetFile's
     * result.
     */
    public void promptSavePreset(final PresetValue[] values, final AsyncCallback callback) {

        final EditText text = new EditText(AppService.getInstance());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String presetName = text.getText().toString();
                        if (presetName.trim().length() == 0) {
                            return;
                        }

                        // The name "Rock" becomes Rock.txt in the preset folder.
                        final File output = new File(getDirectory(SoundEffectManager.this), String.format("%s.%s", presetName, getExtension(SoundEffectManager.this)));

                        if (output.exists()) {
                            UiUtils.showDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.overwrite), AppUtils.getStringById(R.string.are_you_sure),
                                    null, UiUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // Delete the existing file, then write the preset again
                                                    output.delete();
                                                    savePresetFile(SoundEffectManager.this, output, values, callback);
                                                    break;

                                                default:
                                                    break;
                                            }
                                        }

                                    });
                        } else {
                            savePresetFile(SoundEffectManager.this, output, values, callback);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        UiUtils.showDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.enter_preset_name), "", text, UiUtils.DialogButtons.OkCancel, okListener);
    }

    /**
     * Static accessors used from the dialog listeners; they read the fields of the manager passed
     * in.
     */
    static String getExtension(SoundEffectManager mgr) {
        return mgr.presetExtension;
    }

    static File getDirectory(SoundEffectManager mgr) {
        return mgr.presetDirectory;
    }

    static void savePresetFile(SoundEffectManager mgr, File output, PresetValue[] values, AsyncCallback callback) {
        mgr.writePresetFile(output, values, callback);
    }
}
