package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 替身：高德地图搜索的Web服务（restsdk.amap.com、dualstack-arestapi.amap.com）。搜索SDK经JVM的HTTP代理发来的
 * 输入提示（/v3/assistant/inputtips）、关键字搜索（/v3/place/text，分页）和逆地理编码（/v3/geocode/regeo）
 * 由backend-data.json的地点表places应答：关键字匹配名称和地址（给了城市时只在该城市内），逆地理编码答最近地点的地址。
 */
public class AmapSearch {

    static final List<String> HOSTS = List.of("restsdk.amap.com", "dualstack-arestapi.amap.com");

    static void handle(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JSONObject ans = new JSONObject().fluentPut("status", "1").fluentPut("info", "OK").fluentPut("infocode", "10000");
        switch (path) {
            case "/v3/assistant/inputtips": {
                JSONArray tips = new JSONArray();
                for (JSONObject place : matches(p))
                    tips.add(new JSONObject().fluentPut("name", place.get("name")).fluentPut("adcode", place.get("adcode"))
                            .fluentPut("district", place.getString("province") + place.getString("city") + place.getString("district"))
                            .fluentPut("location", location(place)).fluentPut("address", place.get("address")));
                ans.fluentPut("count", String.valueOf(tips.size())).fluentPut("tips", tips);
                break;
            }
            case "/v3/place/text": {
                List<JSONObject> found = matches(p);
                p.put("limit", p.getOrDefault("offset", "20"));
                JSONArray pois = new JSONArray();
                for (JSONObject place : BackendServer.page(found, p))
                    pois.add(new JSONObject().fluentPut("name", place.get("name")).fluentPut("address", place.get("address"))
                            .fluentPut("location", location(place)).fluentPut("pname", place.get("province"))
                            .fluentPut("cityname", place.get("city")).fluentPut("adname", place.get("district")));
                ans.fluentPut("count", String.valueOf(found.size())).fluentPut("pois", pois);
                break;
            }
            case "/v3/geocode/regeo": {
                String[] at = p.getOrDefault("location", "0,0").split(",");
                // Unlike Amap's reverse geocoding, which resolves any coordinate, this answers the
                // nearest row of places however far it is, and a missing location counts as 0,0.
                // Longitude differences are scaled by cos(latitude), so at 60° a degree of
                // longitude weighs half a degree of latitude.
                double lng = Double.parseDouble(at[0]), lat = Double.parseDouble(at[1]), shrink = Math.cos(Math.toRadians(lat));
                JSONObject place = Collections.min(BackendServer.all("places"), Comparator.comparingDouble(o ->
                        Math.pow(o.getDoubleValue("lat") - lat, 2) + Math.pow((o.getDoubleValue("lng") - lng) * shrink, 2)));
                JSONObject component = new JSONObject();
                StringBuilder address = new StringBuilder();
                for (String k : new String[]{"province", "city", "district", "township"}) {
                    component.put(k, place.get(k));
                    address.append(place.getString(k));
                }
                ans.put("regeocode", new JSONObject().fluentPut("formatted_address", address.append(place.getString("address")).toString())
                        .fluentPut("addressComponent", component));
                break;
            }
            default:
                BackendServer.send(ex, 404, "text/plain", "not found");
                return;
        }
        BackendServer.send(ex, 200, "application/json", ans.toJSONString());
    }

    /** 名称或地址含关键字的地点，给了城市时只取该城市的 */
    static List<JSONObject> matches(Map<String, String> p) {
        // Unlike Amap's ranked fuzzy search, this takes places whose name or address contains the
        // keywords as one substring, in table order. Empty keywords give no places, and city must
        // be a prefix of the place's city.
        String keywords = p.getOrDefault("keywords", ""), city = p.getOrDefault("city", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : BackendServer.all("places"))
            if (!keywords.isEmpty() && (place.getString("name").contains(keywords) || place.getString("address").contains(keywords))
                    && place.getString("city").startsWith(city))
                found.add(place);
        return found;
    }

    static String location(JSONObject place) {
        return place.get("lng") + "," + place.get("lat");
    }
}
