/*
 * Builds a standard-cost lookup key for each row from the dimensions configured for its cost type
 * and material. map derives an organization key from calorg and costaccount, plus storageorg when
 * calorg is in hasMultifactoryOrg, looks up the cost type, then reads the comma-separated field
 * list stored for costType_material. Values of those fields are collected into a map and turned
 * into materialstandkeycol by CalcKeyHelper.getCalcKey.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalcKeyHelper;
import kd.fi.cal.report.newreport.stockagelrpt.StockAgeReportBplatParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 计算标准成本取价的维度键
 */
public class StandardCostPriceMapFunction extends MapFunction {

	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta;
	private Map<String, String> materialDimensionMap;
	private Set<Long> hasMultifactoryOrg;
	private Map<String, Long> orgCostTypeMap;

	@SdkDeprecated
    public StandardCostPriceMapFunction(RowMeta rowMeta, StockAgeReportBplatParam reportParam) {
		this.rowMeta = rowMeta;
		this.materialDimensionMap = reportParam.getMaterialDimensionMap();
		this.hasMultifactoryOrg = reportParam.getHasMultifactoryOrg();
		this.orgCostTypeMap = reportParam.getOrgCostTypeMap();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public RowX map(RowX rowX) {
		// Non-blank field names of the row meta, used to skip configured dimensions the row does
		// not carry.
		Set<String> fieldNamesSet = new HashSet<String>(16);
		String[] fieldNames = rowMeta.getFieldNames();
		for(String fieldName : fieldNames) {
			if( StringUtils.isBlank( fieldName ) ) {
				continue;
			}
			fieldNamesSet.add(fieldName);
		}
		
		int calorgIndex = rowMeta.getFieldIndex("calorg");
		Long calorgId = rowX.getLong(calorgIndex);

		int costaccountIndex = rowMeta.getFieldIndex("costaccount");
		Long costaccountId = rowX.getLong(costaccountIndex);

		int materialIndex = rowMeta.getFieldIndex("material");
		Long materialId = rowX.getLong(materialIndex);

		// Example: calorg 1 and costaccount 2 give 1_2, or 1_2_3 with storageorg 3 when calorg 1
		// is in hasMultifactoryOrg.
		String orgKey = calorgId + "_" + costaccountId;// 组织_成本类型group
		if (hasMultifactoryOrg.contains(calorgId)) {// 存在按工厂配置的拼
			int storageorgunitIndex = rowMeta.getFieldIndex("storageorg");
			Long storageorgunit = rowX.getLong(storageorgunitIndex);
			orgKey += "_" + storageorgunit;// 组织_成本类型group_仓库工厂
		}
		Long costType = orgCostTypeMap.get(orgKey);
		Map<String, Object> keyColMap = new HashMap<String, Object>(16);
		// A missing or zero cost type leaves keyColMap empty, so materialstandkeycol is not
		// written.
		if (null != costType && costType != 0) {
			String costTypeKey = costType + "_" + materialId;
			String dividebasisStr = materialDimensionMap.get(costTypeKey);// 材料_成本类型
																			// 查相关配置
			if (!StringUtils.isEmpty(dividebasisStr)) {
				String[] dividebasiss = dividebasisStr.split(",");
				for (String dividebasis : dividebasiss) {
					if(fieldNamesSet.contains(dividebasis)) {
						int fieldIndex = rowMeta.getFieldIndex(dividebasis);
						Object value = rowX.get(fieldIndex);
						// The first listed field whose value is null or prints as 0 ends the scan,
						// keeping only the fields before it; with assist 7 then lot 0, the map
						// holds auxproperty 7. assist and mversion are stored under auxproperty
						// and matvers.
						if (null != value && !String.valueOf(value).equals("0")) {
							if ("assist".equals(dividebasis)) {
								keyColMap.put("auxproperty", value);
							} else if ("mversion".equals(dividebasis)) {
								keyColMap.put("matvers", value);
							} else {
								keyColMap.put(dividebasis, value);
							}
						} else {
							break;
						}
					}
				}
			}
		}
		if (!keyColMap.isEmpty()) {
			String keyCol = CalcKeyHelper.getCalcKey(keyColMap);
			int materialstandkeycol = rowMeta.getFieldIndex("materialstandkeycol");
			if (!StringUtils.isEmpty(keyCol)) {
				rowX.set(materialstandkeycol, keyCol);
			}
		}
		return rowX;
	}

}
