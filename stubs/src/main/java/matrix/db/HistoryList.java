// Stand-in for the platform's HistoryList: history entries of an object, each a map of the selected
// fields (user, time, action, state, description as stored in the object's "history").
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryList extends ArrayList<Map<String, String>> {

	static HistoryList filter(JSONObject element, List<String> selects, boolean checkTime, String user, long start, long end,
			boolean backward, int max) {
		HistoryList out = new HistoryList();
		JSONArray history = element.optJSONArray("history");
		for (int i = 0; history != null && i < history.length(); i++) {
			JSONObject h = history.getJSONObject(i);
			long time = h.optLong("time");
			if ((user == null || user.isEmpty() || user.equals(h.optString("user")))
					&& (!checkTime || (time >= start && time <= end))) {
				Map<String, String> entry = new LinkedHashMap<>();
				for (String s : selects) {
					entry.put(s, h.optString(s));
				}
				out.add(entry);
			}
		}
		if (backward) {
			Collections.reverse(out);
		}
		while (max > 0 && out.size() > max) {
			out.remove(out.size() - 1);
		}
		return out;
	}
}
