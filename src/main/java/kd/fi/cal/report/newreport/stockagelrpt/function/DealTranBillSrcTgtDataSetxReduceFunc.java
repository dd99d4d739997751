/*
 * Pairs inbound and outbound stock rows within a group as a GroupReduceFunction over RowX, sending
 * each paired row to the Collector. Input fields are read by index through rowMeta, which must
 * match the incoming rows. Output indices come from resultMeta, which the constructor builds once
 * and getResultRowMeta returns. Within each group, inbound rows are keyed by bizbillentryid and
 * all other rows by both bizbillentryid and srcbizbillentryid. Each inbound row is then joined to
 * at most one outbound row, and rows that find no partner produce nothing.
 */
package kd.fi.cal.report.newreport.stockagelrpt.function;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 划转单出入库行配对
 *
 */
public class DealTranBillSrcTgtDataSetxReduceFunc extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	// 源数据rowmeta
	private RowMeta rowMeta;
	// 组装后的行元数据
	private RowMeta resultMeta;

	/**
	 * rowMeta must describe the incoming RowX layout, because every field read in reduce goes
	 * through rowMeta.getFieldIndex.
	 */
	public DealTranBillSrcTgtDataSetxReduceFunc(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.resultMeta = buildResultMeta();
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.resultMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		RowMeta resultRowMeta = getResultRowMeta();

		// Target indices are resolved once per group, while source indices are looked up again
		// through rowMeta on every field read.
		int transTypeIndex = resultRowMeta.getFieldIndex("transtype");
		int inGroupIndex = resultRowMeta.getFieldIndex("ingroup");
		int inWarehouseIndex = resultRowMeta.getFieldIndex("inwarehouse");
		int inLocationIndex = resultRowMeta.getFieldIndex("inlocation");
		int inOwnerIndex = resultRowMeta.getFieldIndex("inowner");
		int bizBillEntryidIndex = resultRowMeta.getFieldIndex("bizbillentryid");
		int materialIndex = resultRowMeta.getFieldIndex("material");
		int calBillTypeIndex = resultRowMeta.getFieldIndex("calbilltype");
		
		int outGroupIndex = resultRowMeta.getFieldIndex("outgroup");
		int outWarehouseIndex = resultRowMeta.getFieldIndex("outwarehouse");
		int outLocationIndex = resultRowMeta.getFieldIndex("outlocation");
		int outOwnerIndex = resultRowMeta.getFieldIndex("outowner");
		int outCostAcctIndex = resultRowMeta.getFieldIndex("outcostaccount");
		int outcalrangeIndex = resultRowMeta.getFieldIndex("outcalrange");

		Iterator<RowX> iter = iterable.iterator();
        Map<Long, RowX> inBizBillEntryIdRowMap = new HashMap<>(16);
        Map<Long, RowX> outBizBillEntryIdSrcRowMap = new HashMap<>(16);
        Map<Long, RowX> outSrcBizBillEntryIdSrcRowMap = new HashMap<>(16);
        // Rows whose calbilltype is anything but "IN" (null included) go into both outbound maps;
        // a repeated key keeps the last row seen.
        while (iter.hasNext()) {
            RowX srcRow = iter.next();
            String calBillType = srcRow.getString(rowMeta.getFieldIndex("calbilltype"));
            boolean isInCalBill = "IN".equals(calBillType);
            Long bizBillEntryId = srcRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
            Long srcBizBillEntryId = srcRow.getLong(rowMeta.getFieldIndex("srcbizbillentryid"));
            if (isInCalBill) {
                inBizBillEntryIdRowMap.put(bizBillEntryId, srcRow);
            } else {
                outBizBillEntryIdSrcRowMap.put(bizBillEntryId, srcRow);
                outSrcBizBillEntryIdSrcRowMap.put(srcBizBillEntryId, srcRow);
            }
        }
        for (Map.Entry<Long, RowX> entry : inBizBillEntryIdRowMap.entrySet()) {
            Long inBizBillEntryId = entry.getKey();
            RowX tgtInRow = entry.getValue();
            // Lookup order is the outbound row with the same bizbillentryid, then the outbound row
            // whose srcbizbillentryid matches this inbound row's srcbizbillentryid.
            RowX srcOutRow = outBizBillEntryIdSrcRowMap.get(inBizBillEntryId);
            if (srcOutRow == null) {
            	Long srcBizBillEntryId = tgtInRow.getLong(rowMeta.getFieldIndex("srcbizbillentryid"));
            	srcOutRow = outSrcBizBillEntryIdSrcRowMap.get(srcBizBillEntryId);
            } else {
    			// Only a direct bizbillentryid match reaches here, and it adds a row with the
    			// sides swapped. Transtype, the in-side fields, bizbillentryid, material and
    			// calbilltype come from the outbound row, and the out-side fields, cost account
    			// and calrange come from the inbound row.
    			Object[] newRow = new Object[resultRowMeta.getFieldCount()];

    			newRow[transTypeIndex] = srcOutRow.getString(rowMeta.getFieldIndex("transtype"));

    			newRow[inGroupIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
    			newRow[inWarehouseIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehouse"));
    			newRow[inLocationIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("location"));
    			newRow[inOwnerIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("owner"));
    			newRow[bizBillEntryidIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
    			newRow[materialIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("material"));
    			newRow[calBillTypeIndex] = srcOutRow.getString(rowMeta.getFieldIndex("calbilltype"));
    			
    			newRow[outGroupIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
    			newRow[outWarehouseIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehouse"));
    			newRow[outLocationIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("location"));
    			newRow[outOwnerIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("owner"));
    			newRow[outCostAcctIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("costaccount"));
    			newRow[outcalrangeIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("calrange"));

				String transType = (String)newRow[resultRowMeta.getFieldIndex("transtype")];
				if (StringUtils.isNotEmpty(transType)) {
					collector.collect(new RowX(newRow));
				}
            }
            
            // Allocated for every inbound row. When no partner was found it stays all null, so its
            // null transtype fails the isNotEmpty check below and nothing is collected.
            Object[] newRow = new Object[resultRowMeta.getFieldCount()];
            // For direct and fallback matches alike, the inbound row supplies transtype, the
            // in-side fields and the identifying fields, and the outbound row supplies the
            // out-side fields, cost account and calrange.
            if (srcOutRow != null) {

    			newRow[transTypeIndex] = tgtInRow.getString(rowMeta.getFieldIndex("transtype"));

    			newRow[inGroupIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
    			newRow[inWarehouseIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("warehouse"));
    			newRow[inLocationIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("location"));
    			newRow[inOwnerIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("owner"));
    			newRow[bizBillEntryidIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("bizbillentryid"));
    			newRow[materialIndex] = tgtInRow.getLong(rowMeta.getFieldIndex("material"));
    			newRow[calBillTypeIndex] = tgtInRow.getString(rowMeta.getFieldIndex("calbilltype"));
    			
    			newRow[outGroupIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehousegroup"));
    			newRow[outWarehouseIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("warehouse"));
    			newRow[outLocationIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("location"));
    			newRow[outOwnerIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("owner"));
    			newRow[outCostAcctIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("costaccount"));
    			newRow[outcalrangeIndex] = srcOutRow.getLong(rowMeta.getFieldIndex("calrange"));
            }

			// This check is applied separately from the one above, so a direct match can emit
			// zero, one or two rows depending on each side's transtype.
			String transType = (String)newRow[resultRowMeta.getFieldIndex("transtype")];
			if (StringUtils.isNotEmpty(transType)) {
				collector.collect(new RowX(newRow));
			}
        }
	}

	/**
	 * Field order here fixes every output index reduce writes to; the constructor calls this once
	 * and keeps the result.
	 */
	private RowMeta buildResultMeta() {
		Field[] fields = { 
				new Field("transtype",			DataType.StringType),
				new Field("ingroup",			DataType.LongType),
				new Field("outgroup",			DataType.LongType),
				new Field("inwarehouse",		DataType.LongType),
				new Field("outwarehouse",		DataType.LongType),
				new Field("inlocation",			DataType.LongType),
				new Field("outlocation",		DataType.LongType),
				new Field("inowner",			DataType.LongType),
				new Field("outowner",			DataType.LongType),
				new Field("outcostaccount",		DataType.LongType),
				new Field("outcalrange",		DataType.LongType),
				new Field("bizbillentryid",		DataType.LongType),
				new Field("material",			DataType.LongType),
				new Field("calbilltype",		DataType.StringType),
				new Field("billno",	DataType.StringType)
				};
		return new RowMeta(fields);
	}

}
