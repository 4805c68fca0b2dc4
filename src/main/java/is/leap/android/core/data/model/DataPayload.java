/*
 * Carries a list of config strings, possibly compressed, plus language params, and turns them into
 * one merged AppConfig. parse reads the stored JSON form, toJson writes it back, and
 * mergeAndSerialize combines an older and a newer payload before writing. parseConfigs
 * decompresses when the compressed flag is set, parses each entry, moves the first config matching
 * a cached project parameter to the front, and passes the ordered list to AppConfig.merge. That
 * ordering step reads the shared LeapCoreCache.discoveryMap, so its result depends on what the
 * cache holds at the time.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Holds the config data strings together with their params.
 */
public class DataPayload {

	private final List<String> data;
	private final LanguageConfig params;

	/**
	 * Defaults to true, and parse also falls back to true when isCompressed is absent from the
	 * JSON.
	 */
	private boolean compressed = true;

	public DataPayload(List<String> data, LanguageConfig params){
		this.data = data;
		this.params = params;
	}

	/**
	 * Parses the "data" JSON array string and the "params" object
	 */
	public static DataPayload parse(JSONObject json) throws JSONException {
		List<String> data = new ArrayList<>();

		String dataStr = json.optString("data");
		// The data value is a string that itself holds a JSON array, so it is parsed a second time
		// here; a value that is not such a string makes this throw.
		JSONArray jsonArr = new JSONArray(dataStr);
		LanguageConfig langParams = LanguageConfig.fromJson(json.optJSONObject("params"));

		for(int i = 0; i < jsonArr.length(); i++){
			data.add(jsonArr.getString(i));
		}

		DataPayload payload = new DataPayload(data, langParams);
		payload.compressed = json.optBoolean("isCompressed", true);
		return payload;
	}

	/**
	 * Returns the list unchanged when the cache map is empty or no config matches; otherwise the
	 * first matching config is moved to the front, so [A, B, C] with B matching becomes [B, A, C].
	 * The matched config is also removed from the list passed in.
	 */
	private List<AppConfig> prioritizeConfigs(List<AppConfig> allAppConfigs) {
		if(LeapCoreCache.discoveryMap == null || LeapCoreCache.discoveryMap.isEmpty()){
			LeapLogger.logCore("Project Param map not set Config pulled for the first time");
			return allAppConfigs;
		}
		AppConfig matchedAppConfig = null;

		for(AppConfig appConfig : allAppConfigs){
			String param = firstKey( appConfig.projectParameters);
			if(null != param && matchProjectParam(appConfig,param)) {
				matchedAppConfig = appConfig;

				break;
			}
		}

		if(matchedAppConfig == null)
			return allAppConfigs;

		allAppConfigs.remove(matchedAppConfig);

		List<AppConfig> sortedList = new ArrayList<>();
		sortedList.add(matchedAppConfig);
		sortedList.addAll(allAppConfigs);

		return sortedList;

	}

	public static JSONObject toJson(DataPayload model) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("isCompressed",model.compressed);
		jsonObject.put("data", AppUtils.toJsonArrayString(model.data));
		jsonObject.put("params", model.params == null ? null : model.params.toJson());

		return jsonObject;
	}

	public static JSONObject mergeAndSerialize(DataPayload oldDataPayload, DataPayload newDataPayload) throws JSONException{

		if(oldDataPayload == null){
			return toJson(newDataPayload);
		}

		// An empty old list is treated like a missing one, so the new payload is written as it is.
		List<String> oldData = (oldDataPayload.data != null && !oldDataPayload.data.isEmpty())?
				oldDataPayload.data : null;

		if(oldData == null) {
			return toJson(newDataPayload);
		}

		List<String> newData = newDataPayload.data;
		//Loop over the new data
		if(newData != null){
			// New items not already present are appended to the old payload's own list, keeping
			// the old order first and skipping duplicates; params and the compressed flag come
			// from the new payload.
			for(String item : newData){
				if(!oldData.contains(item)){
					oldData.add(item);
				}
			}
		}
		DataPayload merged = new DataPayload(oldData, newDataPayload.params);
		merged.compressed = newDataPayload.compressed;
		return toJson(merged);

	}

	/**
	 * A match needs the cached parameter under this key to be in use and the config to carry the
	 * same key; the config's own parameter is then marked in use as well.
	 */
	private boolean matchProjectParam(AppConfig config, String firstKeyParam){
		boolean matched = false;
		if (!LeapCoreCache.discoveryMap.containsKey(firstKeyParam))
		{
			return false;
		}

		ProjectParameters cachedParam = LeapCoreCache.discoveryMap.get(firstKeyParam);

		if(cachedParam != null && cachedParam.inUse)
		{
			ProjectParameters param = config.projectParameters.get(firstKeyParam);
			if(param == null)
			{
				return false;
			}
			matched = true;
			param.inUse = true;
			config.projectParameters.put(firstKeyParam, param);
		}
		return matched;
	}

	public String firstKey(Map<String, ProjectParameters> projectParams){
		String key = null;
		if(projectParams!=null && !projectParams.isEmpty())
		{
			for (Map.Entry<String,ProjectParameters> param : projectParams.entrySet())
			{
				key=param.getKey();
				break;//Only First
			}
		}
		return key;
	}

	public List<String> getData(){
		return data;
	}

	public void setCompressed(boolean isCompressed){
		this.compressed = isCompressed;
	}

	public AppConfig parseConfigs() {
		List<String> decompressedData;
		if(isCompressed()){
			decompressedData = AppUtils.decompressAll(getData());
		}
		else{
			decompressedData = getData();
		}

		// A failed or empty decompression, also of one entry, gives no config.
		if(decompressedData == null || decompressedData.isEmpty() || decompressedData.contains(null)){
			return null;
		}

		List<AppConfig> configs = new ArrayList<>();
		for(int i = 0; i < decompressedData.size(); i++){
			try{
				AppConfig config = AppConfig.parse(new JSONObject(decompressedData.get(i)));
				configs.add(config);
			}
			catch(JSONException e){
				LeapLogger.logCore("Invalid Config at index " + i + " , check logs : " + e.getMessage());
				//Avoid partial data. Leave it if it's not complete.
				return null;
			}
		}

		if(configs.isEmpty()){
			return null;
		}

		//Merging Configs
		return AppConfig.merge(prioritizeConfigs(configs));
	}

	public LanguageConfig getParams(){
		return params;
	}

	public boolean isCompressed(){
		return compressed;
	}
}
