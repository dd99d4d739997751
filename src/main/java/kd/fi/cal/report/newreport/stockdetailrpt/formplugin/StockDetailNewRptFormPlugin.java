/*
 * Before each query, rebuilds the report parameter from the JSON custom parameter placed on the
 * form by the drill-down, or creates a new one when there is none. It lets that parameter read the
 * current filter, then stores it in the query's custom parameters under this plugin's class name.
 */
package kd.fi.cal.report.newreport.stockdetailrpt.formplugin;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.cal.report.newreport.stockdetailrpt.StockDetailRptParam;

/**
 * 存货收发明细表过滤插件：取联查带入的查询参数，放入查询的自定义参数
 */
public class StockDetailNewRptFormPlugin extends AbstractReportFormPlugin {

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		String paramStr = (String) this.getView().getFormShowParameter().getCustomParam(StockDetailRptParam.class.getName());
		StockDetailRptParam param = StringUtils.isEmpty(paramStr) ? new StockDetailRptParam()
				: SerializationUtils.fromJsonString(paramStr, StockDetailRptParam.class);
		param.setFilter(queryParam.getFilter());
		queryParam.getCustomParam().put(StockDetailNewRptFormPlugin.class.getName(), param);
	}
}
