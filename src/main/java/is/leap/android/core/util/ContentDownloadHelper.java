/*
 * Prepares the downloadable content of flows, assists and discoveries by giving each item a
 * download alias, filling in local file locations and checking which files are already on disk.
 * For each stage, assist or discovery it builds a map from remote URL to local file URI and a map
 * from file key to download status. It stores the URL map on the instruction and the status map in
 * LeapCoreCache.fileDownloadStatusMap under the alias, then sets one overall status for the alias
 * in contextAliasDownloadStatus. collectDownloadUrls separately lists the missing sound files of
 * one page for a single locale.
 */
package is.leap.android.core.util;

import is.leap.android.core.Constants;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapAssist;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.Stage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentDownloadHelper {
    /**
     * Returns the first sound in the locale's list whose name equals soundName, or null when the
     * map, the locale's list or a match is missing.
     */
    private static SoundInfo findSoundInfo(String locale, String soundName,
                                           Map<String, List<SoundInfo>> soundMap) {
        if (soundMap == null || soundMap.isEmpty()) {
            return null;
        }
        List<SoundInfo> soundInfoList = soundMap.get(locale);
        if (soundInfoList == null || soundInfoList.isEmpty()) {
            return null;
        }
        for (SoundInfo soundInfo : soundInfoList) {
            if (soundInfo.name.equals(soundName)) {
                return soundInfo;
            }
        }
        return null;
    }

    /* DOWNLOAD ALIAS UTILITIES */
    private static String flowKey(int flowId, int pageId) {
        // Example: flow 3, page 7 gives "flow_3_page_7".
        return "flow_" + flowId + "_page_" + pageId;
    }
    private static String stageKey(int flowId, int pageId, int stageId) {
        // Example: stage 2 of flow 3, page 7 gives "flow_3_page_7_stage_2", the alias under which
        // that stage's statuses are stored.
        return "flow_" + flowId + "_page_" + pageId + "_stage_" + stageId;
    }
    private static String assistKey(int id) {
        // Example: assist 5 gives "assist_5".
        return "assist_" + id;
    }

    /* SOUND DOWNLOAD UTILITIES */
    public static Map<String, String> collectDownloadUrls(Page page, String locale) {
        // Returns null only for a null page, otherwise a map that may be empty. Web stages are
        // gathered before native stages, so a URL found in both keeps the native stage's value.
        Map<String, String> urlMap = null;
        if (page == null) {
            return urlMap;
        }
        urlMap = new HashMap<>();
        collectSoundFiles(locale, urlMap, page.webStages);
        collectSoundFiles(locale, urlMap, page.nativeStages);
        return urlMap;
    }

    /**
     * A stage contributes only when it has an instruction, a sound for this locale, and that
     * sound's file is not yet on disk. Only then are the instruction's content file entries added
     * too, and only when it has assist info.
     */
    private static void collectSoundFiles(String locale, Map<String, String> urlMap, List<Stage> stages) {
        if (stages == null || stages.isEmpty())
            return;
        for (Stage stage : stages) {
            Instruction instruction = stage.instruction;
            if (instruction == null)
                continue;
            Map<String, SoundInfo> soundMap = instruction.soundInfoMap;
            if (soundMap == null || soundMap.isEmpty())
                continue;
            SoundInfo soundInfo = soundMap.get(locale);
            if (soundInfo == null)
                continue;
            Map<String, String> soundUrlMap = buildSoundDownloads(locale, soundInfo);
            if (soundUrlMap.isEmpty())
                continue;
            urlMap.putAll(soundUrlMap);
            if (instruction.assistInfo != null) {
                Map<String, String> contentFileUriMap = instruction.contentFileUriMap;
                if (contentFileUriMap != null)
                    urlMap.putAll(contentFileUriMap);
            }
        }
    }

    /**
     * Yields at most one entry, the sound's full URL mapped to its local file URI, and only when
     * postFixUrl is set and the local file does not exist yet; otherwise the map is empty.
     */
    private static Map<String, String> buildSoundDownloads(String locale, SoundInfo soundInfo) {
        Map<String, String> urlMap = new HashMap<>();
        if (soundInfo != null) {
            String fileName = soundInfo.postFixUrl;
            if (!StringUtils.isNullOrEmpty(fileName)) {
                String fileKeyName = FileUtils.getSoundKeyName(locale, fileName);
                fileKeyName = FileUtils.getFileName(fileKeyName);
                if (!FileUtils.checkIfFileExists(fileKeyName)) {
                    urlMap.put(soundInfo.fullUrl, FileUtils.getFileUriPath(fileKeyName));
                }
            }
        }
        return urlMap;
    }

    /**
     * Per flow, native pages are handled before web pages; a null or empty flow list does nothing.
     */
    public static void downloadFlows(List<Flow> flows, LocaleSounds localeSounds) {
        if (flows == null || flows.isEmpty()) {
            return;
        }
        for (Flow flow : flows) {
            downloadFlowPages(flow.id, flow.nativePages, localeSounds);
            downloadFlowPages(flow.id, flow.webPages, localeSounds);
        }
    }

    private static void downloadFlowPages(int flowId, List<Page> flowPages, LocaleSounds localeSounds) {
        if (flowPages == null || flowPages.isEmpty())
            return;
        for (Page page : flowPages) {
            String flowKey = flowKey(flowId, page.id);
            // Every page gets its alias, even one with no stages.
            page.setDownloadAlias(flowKey);
            downloadStages(flowId, page.id, page.webStages, localeSounds);
            downloadStages(flowId, page.id, page.nativeStages, localeSounds);
        }
    }

    private static void downloadStages(int flowId, int pageId, List<Stage> stages, LocaleSounds localeSounds) {
        if (stages == null || stages.isEmpty())
            return;
        for (Stage stage : stages) {
            // Stages without an instruction get no alias and no status entries.
            if (stage.instruction == null)
                continue;
            String stageKey = stageKey(flowId, pageId, stage.id);
            stage.setDownloadAlias(stageKey);
            // Fresh maps per stage keep each alias's statuses separate; sounds are recorded before
            // assist files, and both go into the same status map.
            Map<String, String> urlMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            downloadSounds(stage.instruction, localeSounds, statusMap);
            downloadAssist(stage.instruction, urlMap, statusMap);
            stage.instruction.setContentFileUriMap(urlMap);
            LeapLogger.logCore("stage downloadAlias : " + stageKey);
            LeapCoreCache.fileDownloadStatusMap.put(stageKey, statusMap);
            // An alias counts as downloaded unless some entry is not, so an empty status map, as
            // for a stage with neither sound nor assist files, is marked downloaded. Example: one
            // file present and one missing gives STATUS_NOT_DOWNLOADED.
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)){
                LeapCoreCache.contextAliasDownloadStatus.put(stageKey, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            }else {
                LeapCoreCache.contextAliasDownloadStatus.put(stageKey, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }

        }
    }

    /**
     * Looks the instruction's sound name up in every locale of localeSounds, unlike
     * downloadSoundFor, which uses a single locale. A sound with no postFixUrl is stored on the
     * instruction but adds no status entry.
     */
    private static void downloadSounds(Instruction instruction, LocaleSounds localeSounds, Map<String, Integer> fileDownloadStatus) {
        if (localeSounds == null) {
            return;
        }
        Map<String, List<SoundInfo>> soundMap = localeSounds.sounds;
        if (soundMap == null || soundMap.isEmpty())
            return;
        String soundName = instruction.soundName;
        if (!StringUtils.isNotNullAndNotEmpty(soundName)) {
            return;
        }
        for (String locale : soundMap.keySet()) {
            SoundInfo soundInfoObj = findSoundInfo(locale, soundName, soundMap);
            if (soundInfoObj == null)
                continue;
            String fileName = soundInfoObj.postFixUrl;
            if (StringUtils.isNullOrEmpty(fileName)) {
                instruction.putSoundInfo(locale, soundInfoObj);
                continue;
            }
            downloadSoundFile(instruction, fileDownloadStatus, locale, soundInfoObj, fileName);
        }
    }

    private static void downloadSoundFile(Instruction instruction, Map<String, Integer> fileDownloadStatus, String locale, SoundInfo soundInfo, String fileName) {
        // The status entry is keyed by this sound key name, while existence is checked on the file
        // name derived from it. The local URI is set and the sound stored under its locale even
        // while the file is still missing.
        String filePath = FileUtils.getSoundKeyName(locale, fileName);
        String fileKeyName = FileUtils.getFileName(filePath);
        soundInfo.setFileUriPath(FileUtils.getFileUriPath(fileKeyName));
        instruction.putSoundInfo(locale, soundInfo);
        boolean doesFileExist = FileUtils.checkIfFileExists(fileKeyName);
        // status 2: file already present, 0: still to be downloaded
        fileDownloadStatus.put(filePath, doesFileExist ? Constants.DownloadStatus.STATUS_DOWNLOADED : Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
    }

    /**
     * A missing assist, an empty htmlUrl or inline HTML adds nothing; otherwise the HTML page is
     * recorded before the content URLs.
     */
    private static void downloadAssist(Instruction instruction, Map<String, String> urlMap, Map<String, Integer> statusMap) {
        AssistInfo assistInfo = instruction.assistInfo;
        if (assistInfo == null)
            return;
        String htmlUrl = assistInfo.htmlUrl;
        if (StringUtils.isNullOrEmpty(htmlUrl))
            return;
        if (assistInfo.isInlineHtml())
            return;
        downloadUrl(urlMap, statusMap, htmlUrl);
        List<String> contentUrls = assistInfo.contentUrls;
        if (contentUrls != null && !contentUrls.isEmpty()) {
            downloadUrls(urlMap, statusMap, contentUrls);
        }
    }

    /**
     * Works like downloadStages, but with "assist_" aliases and sound looked up only for the
     * assist's own localeCode.
     */
    public static void downloadAssists(List<LeapAssist> assists, LocaleSounds localeSounds) {
        if (assists == null || assists.isEmpty())
            return;
        for (LeapAssist assist : assists) {
            if (assist.instruction == null)
                continue;
            String assistKey = assistKey(assist.id);
            assist.setDownloadAlias(assistKey);
            Map<String, String> urlMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            downloadSoundFor(assist.instruction, localeSounds, statusMap, assist.localeCode);
            downloadAssist(assist.instruction, urlMap, statusMap);
            assist.instruction.setContentFileUriMap(urlMap);
            LeapLogger.logCore("assist downloadAlias : " + assistKey);
            LeapCoreCache.fileDownloadStatusMap.put(assistKey, statusMap);
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)){
                LeapCoreCache.contextAliasDownloadStatus.put(assistKey, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            }else {
                LeapCoreCache.contextAliasDownloadStatus.put(assistKey, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }
        }
    }

    /**
     * Single-locale form of downloadSounds; returns without any status entry when the sound name
     * has no match in localeKey.
     */
    private static void downloadSoundFor(Instruction instruction, LocaleSounds localeSounds, Map<String, Integer> fileDownloadStatus, String localeKey) {
        if (localeSounds == null) {
            return;
        }
        Map<String, List<SoundInfo>> soundMap = localeSounds.sounds;
        if (soundMap == null || soundMap.isEmpty())
            return;
        String soundName = instruction.soundName;
        if (!StringUtils.isNotNullAndNotEmpty(soundName)) {
            return;
        }
        SoundInfo soundInfoObj = findSoundInfo(localeKey, soundName, soundMap);
        if (soundInfoObj == null)
            return;
        String fileName = soundInfoObj.postFixUrl;
        if (StringUtils.isNullOrEmpty(fileName)) {
            instruction.putSoundInfo(localeKey, soundInfoObj);
            return;
        }
        downloadSoundFile(instruction, fileDownloadStatus, localeKey, soundInfoObj, fileName);
    }

    /* DISCOVERY DOWNLOAD UTILITIES */
    private static String discoveryKey(int id) {
        return "discovery_" + id;
    }

    public static void downloadDiscoveries(List<LeapFlowDiscovery> flowDiscoveries, Map<String, IconSetting> iconSettings, LocaleSounds localeSounds) {
        if (flowDiscoveries == null || flowDiscoveries.isEmpty()) {
            return;
        }
        for (LeapFlowDiscovery discovery : flowDiscoveries) {
            // Null entries and entries without an instruction are skipped and get no alias.
            if (discovery == null || discovery.instruction == null)
                continue;
            int discoveryId = discovery.id;
            String discoveryKey = discoveryKey(discoveryId);
            LeapLogger.logCore("discovery downloadAlias : " + discoveryKey);
            discovery.setDownloadAlias(discoveryKey);
            Map<String, String> urlMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            downloadSounds(discovery.instruction, localeSounds, statusMap);
            downloadAssist(discovery.instruction, urlMap, statusMap);
            discovery.instruction.setContentFileUriMap(urlMap);
            // Icon settings are keyed by the discovery id as a string, so id 9 looks up "9". The
            // icon HTML is recorded into the setting's own URI map, and that whole map is then
            // merged into urlMap.
            if (iconSettings != null && !iconSettings.isEmpty()) {
                String idKey = String.valueOf(discoveryId);
                IconSetting iconSetting = iconSettings.get(idKey);
                if (iconSetting != null) {
                    Map<String, String> iconUrlMap = iconSetting.contentFileUriMap;
                    String htmlUrl = iconSetting.htmlUrl;
                    downloadUrl(iconUrlMap, statusMap, htmlUrl);
                    urlMap.putAll(iconSetting.contentFileUriMap);
                }
            }

            // The language option's HTML is handled the same way, and its status joins this
            // discovery's status map, so it affects the alias's overall status.
            LanguageOption languageOption = discovery.languageOption;
            if (languageOption != null) {
                Map<String, String> languageUrlMap = languageOption.contentFileUriMap;
                String htmlUrl = languageOption.htmlUrl;
                downloadUrl(languageUrlMap, statusMap, htmlUrl);
                urlMap.putAll(discovery.languageOption.contentFileUriMap);
            }

            LeapCoreCache.fileDownloadStatusMap.put(discoveryKey, statusMap);
            discovery.setContentAUIFileUriMap(urlMap);
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)){
                LeapCoreCache.contextAliasDownloadStatus.put(discoveryKey, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            }else {
                LeapCoreCache.contextAliasDownloadStatus.put(discoveryKey, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }
        }
    }

    private static void downloadUrls(Map<String, String> urlMap, Map<String, Integer> statusMap, List<String> contentUrls) {
        // Null or empty URLs are skipped.
        for (String url : contentUrls) {
            if (url == null || url.isEmpty())
                continue;
            downloadUrl(urlMap, statusMap, url);
        }
    }

    private static void downloadUrl(Map<String, String> urlMap, Map<String, Integer> statusMap, String url) {
        // The URL map key is the full remote URL: any url not starting with "https" is prefixed
        // with LeapCoreCache.baseUrl, so "a/b.html" becomes baseUrl + "a/b.html". The local file
        // name, the existence check and the status key all use the url as given, not the prefixed
        // one.
        String contentUrl = url;
        if(!url.startsWith("https")){
            contentUrl = LeapCoreCache.baseUrl + url;
        }
        String fileName = FileUtils.getFileName(url);
        String fileUriPath = FileUtils.getFileUriPath(fileName);
        urlMap.put(contentUrl, fileUriPath);
        final boolean exists = FileUtils.checkIfFileExists(url);
        statusMap.put(url, exists ? Constants.DownloadStatus.STATUS_DOWNLOADED : Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
    }

}
