package is.leap.android.creator.model;

import org.json.JSONObject;

/**
 * What a creator QR code (or the code entry response) carries; the JSON keys are the field names.
 */
public class QRMetaData {
    public String owner;
    public String platformType;
    public String type;
    public String id;
    public String roomId;
    public String projectName;
    public String apiKey;
    public String webUrl;

    /**
     * Every missing key becomes null, not an empty string. Unlike the core models, a null json is
     * not checked and throws NullPointerException.
     */
    public static QRMetaData getQRMetaData(JSONObject json) {
        QRMetaData metaData = new QRMetaData();
        metaData.owner = json.optString("owner", null);
        metaData.platformType = json.optString("platformType", null);
        metaData.type = json.optString("type", null);
        metaData.id = json.optString("id", null);
        metaData.roomId = json.optString("roomId", null);
        metaData.projectName = json.optString("projectName", null);
        metaData.apiKey = json.optString("apiKey", null);
        metaData.webUrl = json.optString("webUrl", null);
        return metaData;
    }

    @Override
    public String toString() {
        // apiKey and webUrl are left out, so logging the object does not print them.
        return "QRMetaData{owner=" + owner + ", platformType=" + platformType + ", type=" + type
                + ", id=" + id + ", roomId=" + roomId + ", projectName=" + projectName + "}";
    }
}
