// Stand-in for the report framework's query runner: builds a report's context and runs its blocks, transforms, grouping and sum rows in memory (stubs/, not the real platform).
package kd.bplat.scmc.report.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expression;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.common.QueryParam;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

/**
 * queryData runs: setupCtx, modifyBlocks, handleBigtableCols; per enabled block the store query
 * (each report column is its source expression, unmapped columns their default) and the block's
 * transforms; the union; transFormAfterUnion; beforeGroupData; grouping by the group plans (keys
 * kept, quantity columns summed, other columns dropped; without a plan set by a handle, one plan
 * of the show keys and show quantity columns when there are show keys); transFormAfterGroup;
 * beforeAddSumRow; sum rows (one per distinct sum-key value after its rows, quantities of
 * sumQtyCols4Count summed, a String linetype column "0" detail / "1" sum / "2" total when
 * showTotalQty); transFormAfterAddSumRow; transformResult on the DataSet.
 */
public class ReportQuery {

    private static final String ALGO_KEY = ReportQuery.class.getName();
    private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*");
    private static final String LINETYPE = "linetype";

    public static ReportDataCtx buildReportDataCtx(QueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam() == null
                ? Collections.<String, Object>emptyMap() : queryParam.getCustomParam();
        DynamicObject confModel = queryParam.getConf();
        if (confModel == null) {
            Object number = customParam.get("report");
            if (number == null) {
                throw new KDBizException("The query names no report configuration.");
            }
            confModel = ReportDataHandle.loadConfModel(String.valueOf(number));
        }
        ReportConf conf = ReportDataHandle.loadReportConf(confModel);
        ReportDataCtx ctx = new ReportDataCtx(conf, createHandle(conf.getHandleClass()));
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            ctx.setParam(entry.getKey(), entry.getValue());
        }
        ctx.setShowKeyCols(copy(queryParam.getShowKeyCols()));
        Set<String> qtyCols = queryParam.getShowQtyCols() != null ? copy(queryParam.getShowQtyCols())
                : ReportUtil.filterBigtableCols(conf, col -> "B".equals(col.getCalType()));
        ctx.setShowQtyCols(qtyCols);
        ctx.setSumKeyCols(copy(queryParam.getSumKeyCols()));
        ctx.setSumKeyCols4Count(copy(queryParam.getSumKeyCols()));
        ctx.setSumQtyCols4Count(copy(qtyCols));
        ctx.setCommonFs(queryParam.getCommonFs());
        ctx.setShowTotalQty(queryParam.isShowTotalQty());
        return ctx;
    }

    public static DataSet queryData(ReportDataCtx ctx) {
        IReportDataHandle handle = ctx.getHandle() != null ? ctx.getHandle() : new IReportDataHandle() {
        };
        JobSession job = ctx.getCurrentJob();
        handle.setupCtx(ctx);
        handle.modifyBlocks(ctx.getReportConf().getSrcBlockConf(), ctx);
        Set<String> repoColFilter = new LinkedHashSet<>();
        handle.handleBigtableCols(repoColFilter, ctx);
        if (!repoColFilter.isEmpty()) {
            // the handle's columns come on top of the shown key and quantity columns
            repoColFilter.addAll(ctx.getShowKeyCols());
            repoColFilter.addAll(ctx.getShowQtyCols());
        }
        List<String> cols = reportColumns(ctx.getReportConf(), repoColFilter);

        // Blocks: query, type, then each block's own transforms.
        List<SrcBlockConf> blocks = new ArrayList<>();
        List<List<Object[]>> blockRows = new ArrayList<>();
        for (SrcBlockConf block : ctx.getReportConf().getSrcBlockConf()) {
            if (!block.isEnable()) {
                continue;
            }
            List<Object[]> rows = queryBlock(ctx, block, cols);
            if (rows != null) {
                blocks.add(block);
                blockRows.add(rows);
            }
        }
        RowMeta meta = new RowMeta(columnFields(ctx.getReportConf(), cols, blocks, blockRows));
        List<DataSetX> parts = new ArrayList<>();
        for (int b = 0; b < blocks.size(); b++) {
            DataSetX x = job.fromInput(typedDataSet(meta, blocks.get(b), blockRows.get(b)));
            for (IDataXTransform transform : blocks.get(b).getDataTransform()) {
                x = transform.doTransform(x);
            }
            parts.add(x);
        }
        DataSetX data = parts.isEmpty() ? job.fromInput(Algo.create(ALGO_KEY).createDataSetBuilder(meta).build())
                : union(job, parts, meta);

        List<IDataXTransform> afterUnion = new ArrayList<>();
        handle.transFormAfterUnion(afterUnion, ctx);
        data = apply(data, afterUnion);

        handle.beforeGroupData(ctx);
        List<GroupPlan> plans = ctx.getGroupPlans();
        if (plans == null) {
            plans = new ArrayList<>();
            if (ctx.getShowKeyCols() != null && !ctx.getShowKeyCols().isEmpty()) {
                plans.add(new GroupPlan(ctx.getShowKeyCols(), ctx.getShowQtyCols()));
            }
        }
        if (!plans.isEmpty()) {
            DataSet ds = toDataSet(job, data);
            for (GroupPlan plan : plans) {
                ds = group(ds, plan.getKeyCols(), plan.getQtyCols());
            }
            data = job.fromInput(ds);
        }
        List<IDataXTransform> afterGroup = new ArrayList<>();
        handle.transFormAfterGroup(afterGroup, ctx);
        data = apply(data, afterGroup);

        handle.beforeAddSumRow(ctx);
        boolean hasSumKeys = ctx.getSumKeyCols() != null && !ctx.getSumKeyCols().isEmpty();
        if (hasSumKeys || ctx.isShowTotalQty()) {
            data = job.fromInput(addSumRows(toDataSet(job, data), ctx));
        }
        List<IDataXTransform> afterSumRow = new ArrayList<>();
        handle.transFormAfterAddSumRow(afterSumRow, ctx);
        data = apply(data, afterSumRow);

        DataSet result = toDataSet(job, data);
        List<IDataTransform> resultTransforms = new ArrayList<>();
        handle.transformResult(resultTransforms, ctx);
        for (IDataTransform transform : resultTransforms) {
            result = transform.doTransform(result);
        }
        return result;
    }

    /**
     * The shown columns: one per big-table column present in the result (DecimalReportColumn for
     * decimals), in configuration order, then the handle's buildShowColumn.
     */
    public static List<AbstractReportColumn> buildShowColumns(ReportDataCtx ctx, RowMeta resultMeta) {
        Set<String> present = new LinkedHashSet<>();
        if (resultMeta != null) {
            Collections.addAll(present, resultMeta.getFieldNames());
        }
        List<AbstractReportColumn> cols = new ArrayList<>();
        for (BigTableColConf colConf : ctx.getReportConf().getBigTableColConf()) {
            if (!present.contains(colConf.getCol())) {
                continue;
            }
            DataType type = colConf.getDataType();
            ReportColumn col = type == DataType.BigDecimalType ? new DecimalReportColumn() : new ReportColumn();
            col.setFieldKey(colConf.getCol());
            col.setCaption(new LocaleString(colConf.getCaption()));
            if (type == DataType.DateType || type == DataType.TimestampType) {
                col.setFieldType("date");
            } else if (type == DataType.LongType || type == DataType.IntegerType) {
                col.setFieldType("integer");
            } else if (type == DataType.BooleanType) {
                col.setFieldType("checkbox");
            } else if (type != DataType.BigDecimalType) {
                col.setFieldType("text");
            }
            cols.add(col);
        }
        IReportDataHandle handle = ctx.getHandle();
        return handle == null ? cols : handle.buildShowColumn(cols, ctx);
    }

    private static IReportDataHandle createHandle(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return (IReportDataHandle) Class.forName(className.trim()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Report data handle " + className + " cannot be created: " + e);
        }
    }

    private static Set<String> copy(Collection<String> values) {
        return values == null ? new LinkedHashSet<>() : new LinkedHashSet<>(values);
    }

    /** Big-table columns (all, or those in the filter), then the filter's other names. */
    private static List<String> reportColumns(ReportConf conf, Set<String> repoColFilter) {
        List<String> cols = new ArrayList<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if ((repoColFilter.isEmpty() || repoColFilter.contains(col.getCol())) && !cols.contains(col.getCol())) {
                cols.add(col.getCol());
            }
        }
        for (String col : repoColFilter) {
            if (col != null && !cols.contains(col)) {
                cols.add(col);
            }
        }
        return cols;
    }

    /** A marker for a column the block does not read; its default is filled once the type is known. */
    private static final Object UNMAPPED = new Object();

    /** The block's rows (values per column, UNMAPPED where it has no source), or null to leave it out. */
    private static List<Object[]> queryBlock(ReportDataCtx ctx, SrcBlockConf block, List<String> cols) {
        Set<String> reportCols = new LinkedHashSet<>(cols);
        for (BigTableColConf col : ctx.getReportConf().getBigTableColConf()) {
            reportCols.add(col.getCol());
        }
        List<QFilter> filters = new ArrayList<>();
        if (block.getDataFs() != null) {
            filters.add(block.getDataFs());
        }
        List<QFilter> repoFilters = new ArrayList<>();
        if (ctx.getFixedFs() != null) {
            repoFilters.addAll(ctx.getFixedFs());
        }
        repoFilters.add(ctx.getCommonFs());
        repoFilters.add(block.getUserFs());
        boolean[] notMatched = new boolean[1];
        for (QFilter f : repoFilters) {
            if (f != null) {
                filters.add(f.trans(cond -> toSource(cond, block, reportCols, notMatched)));
            }
        }
        if (notMatched[0] && !block.isAllowNotMatch()) {
            return null;
        }

        Expression[] exprs = new Expression[cols.size()];
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            String src = block.getRepoColFullSrcColMap().get(cols.get(i));
            if (src == null || src.trim().isEmpty()) {
                continue;
            }
            exprs[i] = Expression.parse(src);
            for (String name : exprs[i].getFieldNames()) {
                if (!paths.contains(name)) {
                    paths.add(name);
                }
            }
        }
        if (paths.isEmpty()) {
            paths.add("id");
        }
        List<Object[]> rows = new ArrayList<>();
        try (DataSet src = QueryServiceHelper.queryDataSet(ALGO_KEY, block.getSrcEntity(), String.join(",", paths),
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : src) {
                Map<String, Object> values = new HashMap<>();
                for (int p = 0; p < paths.size(); p++) {
                    values.put(paths.get(p), row.get(p));
                }
                Object[] out = new Object[cols.size()];
                for (int i = 0; i < cols.size(); i++) {
                    out[i] = exprs[i] == null ? UNMAPPED : exprs[i].eval(values::get);
                }
                rows.add(out);
            }
        }
        return rows;
    }

    /**
     * Maps one report-column condition to the block's source columns. A name that is no report
     * column is kept as it is; a report column the block reads from no plain path makes the
     * condition always true and marks the block as not matching.
     */
    private static QFilter toSource(QFilter cond, SrcBlockConf block, Set<String> reportCols, boolean[] notMatched) {
        Map<String, String> fullMap = block.getRepoColFullSrcColMap();
        if (QFilter.EXPR.equals(cond.getCP())) {
            String text = cond.getProperty();
            Object[] params = cond.getValue() instanceof Object[] ? (Object[]) cond.getValue() : new Object[]{cond.getValue()};
            for (String name : Expression.parse(text, params).getFieldNames()) {
                String mapped = sourcePath(name, fullMap, reportCols);
                if (mapped == null) {
                    notMatched[0] = true;
                    return QFilter.of("1 = 1");
                }
                text = replaceName(text, name, mapped);
            }
            cond.__setProperty(text);
            return cond;
        }
        String mapped = sourcePath(cond.getProperty(), fullMap, reportCols);
        if (mapped == null) {
            notMatched[0] = true;
            return QFilter.of("1 = 1");
        }
        cond.__setProperty(mapped);
        return cond;
    }

    /** The source path of a report-column path such as material.number, or null when unmapped. */
    private static String sourcePath(String property, Map<String, String> fullMap, Set<String> reportCols) {
        if (property == null) {
            return null;
        }
        String col = property;
        String rest = "";
        if (!reportCols.contains(property) && property.indexOf('.') > 0) {
            col = property.substring(0, property.indexOf('.'));
            rest = property.substring(property.indexOf('.'));
        }
        if (!reportCols.contains(col) && !fullMap.containsKey(col)) {
            return property;
        }
        String src = fullMap.get(col);
        if (src == null || !PATH.matcher(src.trim()).matches()) {
            return null;
        }
        return src.trim() + rest;
    }

    /** Replaces a field name outside quoted literals. */
    private static String replaceName(String text, String name, String replacement) {
        if (name.equals(replacement)) {
            return text;
        }
        Pattern p = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(name) + "(?![A-Za-z0-9_.])");
        StringBuilder sb = new StringBuilder();
        String[] parts = text.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('\'');
            }
            sb.append(i % 2 == 0 ? p.matcher(parts[i]).replaceAll(Matcher.quoteReplacement(replacement)) : parts[i]);
        }
        return sb.toString();
    }

    /** Big-table columns take their configured type; other columns the type of their first value. */
    private static Field[] columnFields(ReportConf conf, List<String> cols, List<SrcBlockConf> blocks,
            List<List<Object[]>> blockRows) {
        Map<String, DataType> confTypes = new HashMap<>();
        for (BigTableColConf col : conf.getBigTableColConf()) {
            if (col.getDataType() != null && col.getDataType() != DataType.UnknownType) {
                confTypes.put(col.getCol(), col.getDataType());
            }
        }
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            DataType type = confTypes.get(cols.get(i));
            for (int b = 0; type == null && b < blockRows.size(); b++) {
                for (Object[] row : blockRows.get(b)) {
                    if (row[i] != null && row[i] != UNMAPPED) {
                        type = typeOf(row[i]);
                        break;
                    }
                }
            }
            for (int b = 0; type == null && b < blocks.size(); b++) {
                Object def = blocks.get(b).getDefVals().get(cols.get(i));
                if (def != null && !(def instanceof String)) {
                    type = typeOf(def);
                }
            }
            fields[i] = new Field(cols.get(i), type == null ? DataType.UnknownType : type);
        }
        return fields;
    }

    private static DataSet typedDataSet(RowMeta meta, SrcBlockConf block, List<Object[]> rows) {
        int n = meta.getFieldCount();
        Object[] defaults = new Object[n];
        for (int i = 0; i < n; i++) {
            Field field = meta.getField(i);
            Object def = block.getDefVals().get(field.getName());
            defaults[i] = def == null || "".equals(def) ? emptyValue(field.getDataType()) : convert(def, field.getDataType());
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(meta);
        for (Object[] row : rows) {
            Object[] out = new Object[n];
            for (int i = 0; i < n; i++) {
                // an empty base data reference or text reads as id 0 or "", as the platform's tables hold them
                DataType type = meta.getField(i).getDataType();
                out[i] = row[i] == UNMAPPED ? defaults[i] : row[i] == null && (type == DataType.LongType || type == DataType.StringType)
                        ? emptyValue(type) : convert(row[i], type);
            }
            builder.append(out);
        }
        return builder.build();
    }

    private static DataSetX apply(DataSetX data, List<IDataXTransform> transforms) {
        for (IDataXTransform transform : transforms) {
            data = transform.doTransform(data);
        }
        return data;
    }

    private static DataSet toDataSet(JobSession job, DataSetX data) {
        DataSetOutput output = new DataSetOutput(data.getRowMeta());
        data.output(output);
        job.commit(60, TimeUnit.MINUTES);
        return job.readDataSet(output.getId());
    }

    /**
     * The blocks' rows one after another, in the first block's column order followed by the columns only
     * later blocks have, then the query's columns none has; a block without a column gives it the column's
     * empty value.
     */
    private static DataSetX union(JobSession job, List<DataSetX> parts, RowMeta cols) {
        List<DataSetOutput> outputs = new ArrayList<>();
        Map<String, Field> fields = new LinkedHashMap<>();
        for (DataSetX part : parts) {
            DataSetOutput output = new DataSetOutput(part.getRowMeta());
            part.output(output);
            outputs.add(output);
            for (Field field : part.getRowMeta().getFields()) {
                fields.putIfAbsent(field.getName(), field);
            }
        }
        for (Field field : cols.getFields()) {
            fields.putIfAbsent(field.getName(), field);
        }
        job.commit(60, TimeUnit.MINUTES);
        RowMeta meta = new RowMeta(fields.values().toArray(new Field[0]));
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(meta);
        for (DataSetOutput output : outputs) {
            DataSet ds = job.readDataSet(output.getId());
            RowMeta partMeta = ds.getRowMeta();
            int[] index = new int[meta.getFieldCount()];
            for (int i = 0; i < index.length; i++) {
                index[i] = partMeta.getFieldIndex(meta.getField(i).getName(), false);
            }
            for (Row row : ds) {
                Object[] out = new Object[index.length];
                for (int i = 0; i < index.length; i++) {
                    out[i] = index[i] < 0 ? emptyValue(meta.getField(i).getDataType())
                            : convert(row.get(index[i]), meta.getField(i).getDataType());
                }
                builder.append(out);
            }
        }
        return job.fromInput(builder.build());
    }

    /** Rows grouped by the key columns present, quantity columns summed; other columns dropped. */
    private static DataSet group(DataSet ds, Set<String> keyCols, Set<String> qtyCols) {
        RowMeta meta = ds.getRowMeta();
        List<Integer> keep = new ArrayList<>();
        List<Boolean> isKey = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            String name = meta.getField(i).getName();
            boolean key = keyCols != null && keyCols.contains(name);
            if (key || (qtyCols != null && qtyCols.contains(name))) {
                keep.add(i);
                isKey.add(key);
            }
        }
        Field[] fields = new Field[keep.size()];
        for (int k = 0; k < keep.size(); k++) {
            fields[k] = meta.getField(keep.get(k));
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : ds) {
            List<Object> key = new ArrayList<>();
            for (int k = 0; k < keep.size(); k++) {
                if (isKey.get(k)) {
                    key.add(keyOf(row.get(keep.get(k))));
                }
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[keep.size()];
                for (int k = 0; k < keep.size(); k++) {
                    acc[k] = isKey.get(k) ? row.get(keep.get(k)) : null;
                }
                groups.put(key, acc);
            }
            for (int k = 0; k < keep.size(); k++) {
                if (!isKey.get(k)) {
                    acc[k] = add(acc[k], row.get(keep.get(k)), fields[k].getDataType());
                }
            }
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(fields));
        for (Object[] acc : groups.values()) {
            builder.append(acc);
        }
        return builder.build();
    }

    /** After the rows of each sum-key value, a sum row; then a total row when asked for. */
    private static DataSet addSumRows(DataSet ds, ReportDataCtx ctx) {
        RowMeta meta = ds.getRowMeta();
        Field[] oldFields = meta.getFields();
        int lineIndex = -1;
        for (int i = 0; i < oldFields.length; i++) {
            if (LINETYPE.equals(oldFields[i].getName())) {
                lineIndex = i;
            }
        }
        Field[] fields = oldFields;
        if (lineIndex < 0) {
            fields = new Field[oldFields.length + 1];
            System.arraycopy(oldFields, 0, fields, 0, oldFields.length);
            lineIndex = oldFields.length;
            fields[lineIndex] = new Field(LINETYPE, DataType.StringType);
        }
        Set<String> sumKeys = ctx.getSumKeyCols() == null ? Collections.<String>emptySet() : ctx.getSumKeyCols();
        Set<String> sumQtys = ctx.getSumQtyCols4Count() == null ? Collections.<String>emptySet() : ctx.getSumQtyCols4Count();
        List<Integer> keyIdx = new ArrayList<>();
        List<Integer> qtyIdx = new ArrayList<>();
        for (int i = 0; i < oldFields.length; i++) {
            if (i == lineIndex) {
                continue;
            }
            if (sumKeys.contains(oldFields[i].getName())) {
                keyIdx.add(i);
            } else if (sumQtys.contains(oldFields[i].getName())) {
                qtyIdx.add(i);
            }
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Row row : ds) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < oldFields.length; i++) {
                values[i] = row.get(i);
            }
            values[lineIndex] = "0";
            List<Object> key = new ArrayList<>();
            for (int i : keyIdx) {
                key.add(keyOf(values[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(values);
        }
        DataSetBuilder builder = Algo.create(ALGO_KEY).createDataSetBuilder(new RowMeta(fields));
        Object[] total = new Object[fields.length];
        total[lineIndex] = "2";
        for (List<Object[]> rows : groups.values()) {
            Object[] sum = new Object[fields.length];
            sum[lineIndex] = "1";
            for (int i : keyIdx) {
                sum[i] = rows.get(0)[i];
            }
            for (Object[] values : rows) {
                builder.append(values);
                for (int i : qtyIdx) {
                    sum[i] = add(sum[i], values[i], fields[i].getDataType());
                    total[i] = add(total[i], values[i], fields[i].getDataType());
                }
            }
            if (!keyIdx.isEmpty()) {
                builder.append(sum);
            }
        }
        if (ctx.isShowTotalQty()) {
            builder.append(total);
        }
        return builder.build();
    }

    private static Object keyOf(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }

    /** Sum skipping nulls, in the column's type; a non-number keeps the first value. */
    private static Object add(Object acc, Object value, DataType type) {
        if (value == null) {
            return acc;
        }
        if (acc == null) {
            return value;
        }
        if (!(acc instanceof Number) || !(value instanceof Number)) {
            return acc;
        }
        BigDecimal sum = toBigDecimal(acc).add(toBigDecimal(value));
        if (type == DataType.LongType) {
            return sum.longValue();
        }
        if (type == DataType.IntegerType) {
            return sum.intValue();
        }
        return sum;
    }

    private static BigDecimal toBigDecimal(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static DataType typeOf(Object value) {
        if (value instanceof String) {
            return DataType.StringType;
        } else if (value instanceof Long) {
            return DataType.LongType;
        } else if (value instanceof Integer) {
            return DataType.IntegerType;
        } else if (value instanceof Number) {
            return DataType.BigDecimalType;
        } else if (value instanceof java.sql.Timestamp) {
            return DataType.TimestampType;
        } else if (value instanceof Date) {
            return DataType.DateType;
        } else if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        return null;
    }

    /** The value of an unmapped column without a default: 0 for numbers, "" for text, else null. */
    private static Object emptyValue(DataType type) {
        if (type == DataType.BigDecimalType) {
            return BigDecimal.ZERO;
        } else if (type == DataType.LongType) {
            return 0L;
        } else if (type == DataType.IntegerType) {
            return 0;
        } else if (type == DataType.StringType) {
            return "";
        }
        return null;
    }

    private static Object convert(Object value, DataType type) {
        if (value == null || type == null) {
            return value;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value.toString().trim();
        if (type == DataType.StringType) {
            return value instanceof String ? value : text;
        } else if (type == DataType.LongType) {
            return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? null : new BigDecimal(text).longValue();
        } else if (type == DataType.IntegerType) {
            return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? null : new BigDecimal(text).intValue();
        } else if (type == DataType.BigDecimalType) {
            return value instanceof BigDecimal ? value : text.isEmpty() ? null : new BigDecimal(text);
        } else if (type == DataType.BooleanType) {
            return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
        } else if (type == DataType.DateType || type == DataType.TimestampType) {
            if (value instanceof Date || text.isEmpty()) {
                return value instanceof Date ? value : null;
            }
            try {
                return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (java.text.ParseException e) {
                throw new KDBizException("Not a date: " + text);
            }
        }
        return value;
    }
}
