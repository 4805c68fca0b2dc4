/*
 * Manages the leap_file folder under the app's files directory, where content files and per-locale
 * sound files sit side by side, and removes files that are no longer referenced. Sound files are
 * told apart by the _SOUND_FILE_ marker in their names. Sound cleanup keeps only marked files that
 * start with the locale, while content cleanup looks only at unmarked files; the marker and locale
 * prefix follow the shape that getSoundKeyName produces. Both delete entry points list and delete
 * files on the disk IO executor. Every path lookup resolves the folder through getLeapFolder,
 * which creates it when needed.
 */
package is.leap.android.core.util;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.data.model.SoundInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {

    public static List<String> getUnusedSoundFiles(String locale, List<SoundInfo> toBeKept) {
        return findUnusedSoundFiles(locale, toBeKept);
    }

    /**
     * Returns a new list copied from the map's entry for the locale, or an empty list when the map
     * or the entry is missing, so callers may change it freely.
     */
    public static List<SoundInfo> getSoundInfosForLocale(String locale, Map<String, List<SoundInfo>> soundInfoMap) {
        return collectSoundInfos(locale, soundInfoMap);
    }

    public static List<String> getUnusedContentFiles(Map<String, String> imagePaths) {
        return findUnusedContentFiles(imagePaths);
    }

    /**
     * Maps each sound's postFixUrl to its local path. Entries with either value empty, and entries
     * whose file is not on disk, are skipped; a later entry with the same postFixUrl overwrites an
     * earlier one. The caller only looks at the values.
     */
    private static Map<String, String> buildSoundFileMap(List<SoundInfo> toBeKept) {
        Map<String, String> map = new HashMap<>();
        for (SoundInfo info : toBeKept) {
            final String postFixUrl = info.postFixUrl;
            if (StringUtils.isNullOrEmpty(postFixUrl)) continue;
            final String fileUriPath = info.fileUriPath;
            if (StringUtils.isNullOrEmpty(fileUriPath)) continue;
            if (new File(fileUriPath).exists()) {
                map.put(postFixUrl, fileUriPath);
            }
        }
        return map;
    }

    /**
     * Strips the folder path and its separator, then checks that the rest starts with the locale.
     * For example, folder /data/files/leap_file and path /data/files/leap_file/en_SOUND_FILE_a
     * leave en_SOUND_FILE_a, which matches locale en.
     */
    private static boolean matchesLocalePrefix(String locale, String absPath) {
        String leapFolder = FileUtils.getLeapFolder();
        if (leapFolder == null || leapFolder.isEmpty()) return false;
        return absPath.substring(leapFolder.length() + 1).startsWith(locale);
    }

    /**
     * Returns the paths of this locale's sound files that are in the folder but not in the kept
     * set. A kept set that is empty, or whose files are all missing from disk, returns an empty
     * list, so nothing is deleted for that locale.
     */
    private static List<String> findUnusedSoundFiles(String locale, List<SoundInfo> toBeKept) {

        List<String> unusedFiles = new ArrayList<>();
        if (toBeKept == null || toBeKept.isEmpty()) return unusedFiles;

        final String path = FileUtils.getLeapFolder();
        if (path == null) return unusedFiles;

        File folder = new File(path);
        if (!folder.exists()) return unusedFiles;

        File[] files = folder.listFiles();
        if (files == null) return unusedFiles;

        Map<String, String> soundFileMap = buildSoundFileMap(toBeKept);
        if (soundFileMap.isEmpty()) return unusedFiles;

        for (File file : files) {
            String absolutePath = file.getAbsolutePath();
            // Kept files are matched by their exact absolute path string against the map values.
            if (absolutePath.contains("_SOUND_FILE_")
                    && matchesLocalePrefix(locale, absolutePath)
                    && !soundFileMap.containsValue(absolutePath)) {
                unusedFiles.add(absolutePath);
            }
        }

        return unusedFiles;
    }

    private static List<SoundInfo> collectSoundInfos(String locale, Map<String, List<SoundInfo>> soundInfoMap) {
        List<SoundInfo> toBeKept = new ArrayList<>();
        if (soundInfoMap == null || soundInfoMap.isEmpty()) return toBeKept;

        List<SoundInfo> list = soundInfoMap.get(locale);
        if (list != null && !list.isEmpty()) toBeKept.addAll(list);
        return toBeKept;
    }

    /**
     * Reports every file without the sound marker whose absolute path is not among the map's
     * values. A null or empty map reports nothing.
     */
    private static List<String> findUnusedContentFiles(Map<String, String> imagePaths) {
        List<String> unusedFiles = new ArrayList<>();
        if (imagePaths == null || imagePaths.isEmpty()) return unusedFiles;

        final String path = FileUtils.getLeapFolder();
        if (path == null) return unusedFiles;

        File folder = new File(path);
        if (!folder.exists()) return unusedFiles;

        File[] files = folder.listFiles();
        if (files == null) return unusedFiles;

        for (File file : files) {
            String absolutePath = file.getAbsolutePath();
            if (!absolutePath.contains("_SOUND_FILE_")
                    && !imagePaths.containsValue(absolutePath)) {
                unusedFiles.add(absolutePath);
            }
        }

        return unusedFiles;
    }


    /**
     * Checks for the stored name after slash replacement. With a null folder, File uses the name
     * on its own as the path.
     */
    public static boolean checkIfFileExists(String name) {
        if (name == null) return false;
        final String path = FileUtils.getLeapFolder();
        String filename = getFileName(name);
        File file = new File(path, filename);
        return file.exists();
    }

    /**
     * Paths that no longer exist are skipped without a log line; each existing path is deleted and
     * then logged.
     */
    public static void deleteFiles(List<String> files) {
        for (String filePath : files) {
            File file = new File(filePath);
            if (!file.exists()) continue;
            file.delete();
            LeapLogger.logCore("Deleted file : " + filePath);
        }
    }

    /**
     * Returns at once; the scan and the deletion run on the disk IO executor, and any exception
     * there is logged quietly instead of reaching the caller.
     */
    public static void deleteUnusedContent(Map<String, String> contentMap) {

        LeapCoreInternal.getAppExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> updatedList = getUnusedContentFiles(contentMap);
                    deleteFiles(updatedList);
                } catch (Exception e) {
                    LeapLogger.logCoreQuiet("Exception while deleting unused content : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Checks its inputs on the calling thread, then handles each language separately on the disk
     * IO executor. A failure for one locale is logged and the loop moves on to the next. Languages
     * that are null, have no locale, or have no sound entries are skipped, so their files stay.
     */
    public static void deleteUnusedSounds(List<LeapLanguage> languages, LocaleSounds localeSounds) {
        if (languages == null || languages.isEmpty() || localeSounds == null) return;

        final Map<String, List<SoundInfo>> soundInfoMap = localeSounds.sounds;

        if (soundInfoMap == null || soundInfoMap.isEmpty()) return;

        LeapCoreInternal.getAppExecutors().diskIO().execute(new Runnable() {
            @Override
            public void run() {
                for (LeapLanguage lang : languages) {
                    try {

                        if (lang == null) continue;

                        final String locale = lang.locale;
                        if (locale == null || locale.isEmpty()) continue;

                        List<SoundInfo> toBeKept = FileUtils.getSoundInfosForLocale(locale, soundInfoMap);

                        if (toBeKept.isEmpty()) continue;

                        List<String> files = FileUtils.getUnusedSoundFiles(locale, toBeKept);
                        FileUtils.deleteFiles(files);
                    } catch (Exception e) {
                        LeapLogger.logCoreQuiet("Exception while deleting unused sounds : " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Replaces every slash with a dollar sign so a path-like name becomes one flat file name, for
     * example img/a.png becomes img$a.png; the escaped $ keeps it literal in the regex
     * replacement.
     */
    public static String getFileName(String name) {
        return name.replaceAll("\\/", "\\$");
    }

    /**
     * Resolves the name the same way as checkIfFileExists but returns the absolute path without
     * checking that the file exists.
     */
    public static String getFileUriPath(String name) {
        if (name == null) return null;
        final String path = FileUtils.getLeapFolder();
        String filename = getFileName(name);
        File file = new File(path, filename);
        return file.getAbsolutePath();
    }

    public static String getLeapFolder() {
        File contextFilesDir = LeapCoreInternal.getApp().getFilesDir();
        if (contextFilesDir == null) return null;
        File mediaStorageDir = new File(contextFilesDir.getAbsolutePath(), "/leap_file/");

        // mkdirs also returns false when the folder already exists, so isDirectory separates that
        // case from a real failure, which returns null.
        if (!mediaStorageDir.mkdirs() && !mediaStorageDir.isDirectory()) {
            return null;
        }

        return mediaStorageDir.getAbsolutePath();
    }

    /**
     * For example, locale en and file a.mp3 give en_SOUND_FILE_a.mp3.
     */
    public static String getSoundKeyName(String locale, String fileName) {
        return locale + "_SOUND_FILE_" + fileName;
    }
}
