// Stand-in for the report framework's configuration loader: reads a report's configuration documents from the store (stubs/, not the real platform).
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;

/*
 * Configuration documents (store entities):
 *
 * scmc_report_conf   { "id": 1, "number": "cal_stock_gather_newrpt",
 *                      "handleclass": "<IReportDataHandle class name, empty for none>",
 *                      "srcentry": [ { "id": 11, "srcentity": {"id": "cal_balance"},   (or a plain entity number;
 *                                                                                        absent: the colmap's srcentity)
 *                                      "blocktype": "...", "datafilter": "<QFilter.of text, source-entity terms>",
 *                                      "enable": true, "allownotmatch": false, "colmap": {"id": 21} } ],
 *                      "bigtableentry": [ { "col": "material", "caltype": "A" | "B" | "C",
 *                                           "datatype": "String" | "Long" | "Integer" | "BigDecimal" | "Date"
 *                                                       | "Timestamp" | "Boolean",
 *                                           "caption": "<optional, defaults to col>" } ] }
 * scmc_report_colmap { "id": 21, "sysdata": true, "srcentity": {"id": "cal_balance"},
 *                      "mapinfo_tag": "{\"repocol\":[...],\"srccol\":[...],\"fullsrccol\":[...],\"defval\":[...],\"remark\":[...]}" }
 *
 * mapinfo_tag's arrays are parallel, one report column each: fullsrccol is the source property path (or an
 * expression such as 'text') read for it (srccol when fullsrccol is empty); a column with neither gets defval
 * (typed by the column's datatype; empty gives 0 / "" / null).
 */
public class ReportDataHandle {

    private static final String CONF_ENTITY = "scmc_report_conf";
    private static final String COLMAP_ENTITY = "scmc_report_colmap";
    private static final String CONF_FIELDS = "number,handleclass,srcentry.srcentity,srcentry.blocktype,srcentry.datafilter,"
            + "srcentry.enable,srcentry.allownotmatch,srcentry.colmap,bigtableentry.col,bigtableentry.caltype,"
            + "bigtableentry.datatype,bigtableentry.caption";

    public static DynamicObject loadConfModel(String reportNumber) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(CONF_ENTITY, CONF_FIELDS,
                new QFilter[]{new QFilter("number", "=", reportNumber)});
        if (conf == null) {
            throw new KDBizException("Report configuration " + reportNumber + " is not in " + CONF_ENTITY + ".");
        }
        return conf;
    }

    /** Builds a fresh ReportConf (its own block maps), so handles may change it freely. */
    public static ReportConf loadReportConf(DynamicObject confModel) {
        ReportConf conf = new ReportConf();
        conf.setNumber(confModel.getString("number"));
        conf.setHandleClass(confModel.getString("handleclass"));

        DynamicObjectCollection cols = confModel.getDynamicObjectCollection("bigtableentry");
        if (cols != null) {
            for (DynamicObject row : cols) {
                BigTableColConf col = new BigTableColConf();
                col.setCol(row.getString("col"));
                col.setCalType(row.getString("caltype"));
                col.setDataType(toDataType(row.getString("datatype")));
                col.setCaption(row.getString("caption"));
                conf.getBigTableColConf().add(col);
            }
        }

        DynamicObjectCollection srcRows = confModel.getDynamicObjectCollection("srcentry");
        if (srcRows == null) {
            return conf;
        }
        List<Object> colMapIds = new ArrayList<>();
        for (DynamicObject row : srcRows) {
            DynamicObject colMap = row.getDynamicObject("colmap");
            if (colMap != null) {
                colMapIds.add(colMap.getPkValue());
            }
        }
        Map<String, DynamicObject> colMaps = new HashMap<>();
        if (!colMapIds.isEmpty()) {
            DynamicObject[] loaded = BusinessDataServiceHelper.load(COLMAP_ENTITY, "mapinfo_tag,srcentity",
                    new QFilter[]{new QFilter("id", "in", colMapIds)});
            if (loaded != null) {
                for (DynamicObject colMap : loaded) {
                    colMaps.put(String.valueOf(colMap.getPkValue()), colMap);
                }
            }
        }
        for (DynamicObject row : srcRows) {
            SrcBlockConf block = new SrcBlockConf();
            DynamicObject colMapRef = row.getDynamicObject("colmap");
            DynamicObject colMap = colMapRef == null ? null : colMaps.get(String.valueOf(colMapRef.getPkValue()));
            String srcEntity = entityNumber(row.get("srcentity"));
            if (srcEntity == null && colMap != null) {
                srcEntity = entityNumber(colMap.get("srcentity"));
            }
            block.setSrcEntity(srcEntity);
            block.setType(row.getString("blocktype"));
            Object enable = row.get("enable");
            block.setEnbale(enable == null || Boolean.TRUE.equals(enable) || "true".equals(String.valueOf(enable))
                    || "1".equals(String.valueOf(enable)));
            Object allow = row.get("allownotmatch");
            block.setAllowNotMatch(allow != null && (Boolean.TRUE.equals(allow) || "true".equals(String.valueOf(allow))
                    || "1".equals(String.valueOf(allow))));
            String dataFilter = row.getString("datafilter");
            if (dataFilter != null && !dataFilter.trim().isEmpty()) {
                block.setDataFs(QFilter.of(dataFilter));
            }
            if (colMap != null) {
                fillColMap(block, colMap.getString("mapinfo_tag"));
            }
            conf.getSrcBlockConf().add(block);
        }
        return conf;
    }

    private static void fillColMap(SrcBlockConf block, String mapInfoStr) {
        if (mapInfoStr == null || mapInfoStr.trim().isEmpty()) {
            return;
        }
        JSONObject mapInfo = JSONObject.parseObject(mapInfoStr);
        JSONArray repoCols = mapInfo.getJSONArray("repocol");
        if (repoCols == null) {
            return;
        }
        JSONArray srcCols = mapInfo.getJSONArray("srccol");
        JSONArray fullSrcCols = mapInfo.getJSONArray("fullsrccol");
        JSONArray defVals = mapInfo.getJSONArray("defval");
        for (int i = 0; i < repoCols.size(); i++) {
            String repoCol = repoCols.getString(i);
            String srcCol = item(srcCols, i);
            String fullSrcCol = item(fullSrcCols, i);
            String defVal = item(defVals, i);
            if (srcCol != null) {
                block.getRepoColSrcColMap().put(repoCol, srcCol);
            }
            if (fullSrcCol != null) {
                block.getRepoColFullSrcColMap().put(repoCol, fullSrcCol);
            } else if (srcCol != null) {
                block.getRepoColFullSrcColMap().put(repoCol, srcCol);
            }
            if (defVal != null) {
                block.getDefVals().put(repoCol, defVal);
            }
        }
    }

    private static String item(JSONArray array, int i) {
        if (array == null || i >= array.size()) {
            return null;
        }
        String value = array.getString(i);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String entityNumber(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        return String.valueOf(value).trim();
    }

    static DataType toDataType(String name) {
        String type = name == null ? "" : name.trim().toLowerCase();
        if (type.endsWith("type")) {
            type = type.substring(0, type.length() - 4);
        }
        switch (type) {
            case "string":
                return DataType.StringType;
            case "long":
                return DataType.LongType;
            case "integer":
            case "int":
                return DataType.IntegerType;
            case "bigdecimal":
            case "decimal":
                return DataType.BigDecimalType;
            case "date":
                return DataType.DateType;
            case "timestamp":
                return DataType.TimestampType;
            case "boolean":
                return DataType.BooleanType;
            default:
                return DataType.UnknownType;
        }
    }
}
