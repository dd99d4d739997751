package kd.sdk.scmc.cal.extpoint.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;

/**
 * 存货收发明细表打印扩展：扩展插件给出要打印的扩展字段，并为每个打印行填值
 */
public interface IStockDetailRptPrintEx {

	/**
	 * 扩展打印字段
	 */
	List<String> getExtPrintFields();

	/**
	 * 按报表行数据给打印行填扩展字段的值
	 */
	void fillExtPrintFieldValues(DynamicObject rowData, DataRowSet printRow, List<String> extFields);
}
