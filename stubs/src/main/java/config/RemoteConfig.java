// Stand-in for Huawei AppGallery Connect's AGConnectServicesConfig (agconnect-services.json), which no registry serves; only what this project's code uses.
package config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The values of the app's agconnect-services.json asset, looked up by a path such as
 * "client/app_id". Without that file, or for a path it lacks, a value is null.
 */
public class RemoteConfig {

    private final JSONObject root;

    private RemoteConfig(JSONObject root) {
        this.root = root;
    }

    public static RemoteConfig fromContext(Context context) {
        JSONObject root = new JSONObject();
        try (InputStream in = context.getAssets().open("agconnect-services.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            root = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } catch (Exception e) {
            // no such asset: an empty configuration
        }
        return new RemoteConfig(root);
    }

    public String getString(String path) {
        JSONObject node = root;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            node = node.optJSONObject(parts[i]);
            if (node == null) {
                return null;
            }
        }
        return node.has(parts[parts.length - 1]) ? node.optString(parts[parts.length - 1]) : null;
    }
}
