// Stand-in for the material cost service (macc/cad) behind DispatchServiceHelper, answering from the store's cad_matcostinfo documents (stubs/, not the real platform).
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MatCostInfoPriceService {

    /**
     * Material id to its cost dimensions under the cost type: the field names of the keycols of its
     * material cost documents ("1" is the material level), comma-joined in first-seen order;
     * auxproperty and matvers are given as assist and mversion.
     */
    public Map<Long, String> getMaterialDimension(Long costType, List<Long> materialIds) {
        QFilter filter = new QFilter("costtype", "=", costType).and("material", "in", materialIds);
        Map<Long, Set<String>> dims = new HashMap<>();
        for (DynamicObject info : QueryServiceHelper.query("cad_matcostinfo", "material,keycol", filter.toArray())) {
            Set<String> names = dims.computeIfAbsent(info.getLong("material"), k -> new LinkedHashSet<>());
            for (String part : String.valueOf(info.getString("keycol")).split(";")) {
                int colon = part.indexOf(':');
                if (colon > 0) {
                    String name = part.substring(0, colon);
                    names.add("auxproperty".equals(name) ? "assist" : "matvers".equals(name) ? "mversion" : name);
                }
            }
        }
        Map<Long, String> result = new HashMap<>();
        for (Map.Entry<Long, Set<String>> entry : dims.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.put(entry.getKey(), String.join(",", entry.getValue()));
            }
        }
        return result;
    }
}
