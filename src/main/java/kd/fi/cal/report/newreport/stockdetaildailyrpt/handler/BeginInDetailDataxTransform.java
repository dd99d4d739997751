/*
 * Brings a beginning-balance dataset to a fixed shape and then hands each row to
 * BeginInDetailMapFunction, built with the given period. Missing month, period, bizentityobject,
 * periodbeginqty and yearshow columns are added with constant defaults. The mapping then runs on
 * this widened row layout.
 */
package kd.fi.cal.report.newreport.stockdetaildailyrpt.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.stockdetaildailyrpt.mapfunction.BeginInDetailMapFunction;

public class BeginInDetailDataxTransform implements IDataXTransform {
    private Integer period;

    public BeginInDetailDataxTransform(Integer period) {
        this.period = period;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Collects the non-empty column names of the source so the checks below add only the
        // columns it lacks.
        Set<String> fieldNameSet = new HashSet<>(16);
        for (String fieldName : srcData.getRowMeta().getFieldNames()) {
            if (!StringUtils.isEmpty(fieldName)) {
                fieldNameSet.add(fieldName);
            }
        }

        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        // For example, if the source already has month and period, only bizentityobject
        // ("balance"), periodbeginqty (zero) and yearshow ("") are appended, and fields and values
        // stay aligned by index.
        if (!fieldNameSet.contains("month")) {
            fields.add(new Field("month", DataType.IntegerType));
            values.add(0);
        }
        if (!fieldNameSet.contains("period")) {
            fields.add(new Field("period", DataType.IntegerType));
            values.add(0);

        }
        if (!fieldNameSet.contains("bizentityobject")) {
            fields.add(new Field("bizentityobject", DataType.StringType));
            values.add("balance");

        }
        if (!fieldNameSet.contains("periodbeginqty")) {
            fields.add(new Field("periodbeginqty", DataType.BigDecimalType));
            values.add(BigDecimal.ZERO);
        }

        //期初数据默认年份显示为空
        if (!fieldNameSet.contains("yearshow")) {
            fields.add(new Field("yearshow", DataType.StringType));
            values.add("");
        }
        // When every column is already present, the dataset is passed on unchanged instead of
        // calling addFields with empty arrays.
        if (fields.size() > 0) {
            srcData = srcData.addFields(fields.toArray(new Field[0]), values.toArray());
        }


        // Takes the row meta after addFields, so the map function sees the added columns.
        srcData = srcData.map(new BeginInDetailMapFunction(srcData.getRowMeta(),period));
        return srcData;
    }
}
