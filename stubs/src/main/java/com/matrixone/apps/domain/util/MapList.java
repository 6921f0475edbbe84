// Stand-in for the platform's MapList: a list of maps (Hashtables) of select values.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map> {
}
