/*
 * Builds the beginning, current-period and init figures of the estimate detail report from one
 * mixed DataSetX whose rows carry a blockflag. doTransform splits the rows by flag and sums the
 * current-period rows. It pairs before-period estimate sums with before-period write-off sums per
 * org, cost account and material, and attaches them to begin rows. Each material's rows are then
 * reduced across its periods. Init records are spread over every non-adjustment period of each
 * cost account's period type and joined in by period. getAllPeriodDataSetX supplies that period
 * list and relies on rptParam and on the job in ctx.
 */
package kd.fi.cal.report.newreport.estimatedtlrpt.transform;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.cal.report.newreport.estimatedtlrpt.EstimateDtlRptParam;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeforePeriodSumRowGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.BeginDataSubUnWriReduceFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalBeforePeriodMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalInitDataMapFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalPeriodEndGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.CalculateInitDataGroupFunction;
import kd.fi.cal.report.newreport.estimatedtlrpt.function.NullToZeroMapFunction;

/**
 * 处理期初暂估数据和期初数据
 *
 */
public class BeforePeriodAndInitDataxTransform  implements IDataXTransform {


    // 报表查询条件参数
    private EstimateDtlRptParam rptParam;
    //计算上下文
    private ReportDataCtx ctx;

    /**
     * Both arguments are kept for doTransform; ctx must carry a current job, because
     * getAllPeriodDataSetX reads the periods through it.
     */
    public BeforePeriodAndInitDataxTransform(EstimateDtlRptParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.rptParam = reportParam;
    }

    /**
     * 对传入的所有数据进行处理
     * 1、filter过滤
     * 2、计算当期的发生
     * 3、差旧
     * 4、计算期初
     * 5、计算期末
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //初始化记录集
        DataSetX initSetX = srcData.filter("blockflag = 'periodInit'");
        //期初暂估
        DataSetX beforePDOutSetX = srcData.filter("blockflag = 'beforePDOut' or blockflag = 'estimate_before'");
        //期初对冲
        DataSetX beforePDWFSetX = srcData.filter("blockflag = 'beforePDWF'");
        //当期记录
        DataSetX dataSetX = srcData.filter("blockflag != 'beforePDOut' and blockflag != 'beforePDWF' and blockflag != 'periodInit' and blockflag != 'estimate_before'");
        // 当期合计
        dataSetX = dataSetX.groupBy(rptParam.getFinalGroupFields().split(","))
                .sum("periodinqty")
                .sum("periodinamount")
                .sum("periodwriteoffqty")
                .sum("periodwriteoffamount")
                .sum("periodnotwriteoffqty")
                .sum("periodnotwriteoffamount")
                .min("auditdate");
        //增加开始行标志
        dataSetX = dataSetX.addFields(new Field[]{
                new Field("beginrow", DataType.BigDecimalType)
        }, new Object[]{BigDecimal.ZERO});
        //期初暂估
        beforePDOutSetX = beforePDOutSetX.groupBy(new String[]{"calorg","costaccount","material"})
                .sum("beforeperiodqty")
                .sum("beforeperiodamount");
        //期初对冲
        beforePDWFSetX = beforePDWFSetX.groupBy(new String[]{"calorg","costaccount","material"})
                .sum("beforeperiodwfqty")
                .sum("beforeperiodwfamount");
        //期初暂估和对冲
        DataSetX beforeSetX = beforePDOutSetX.leftJoin(beforePDWFSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .select(new String[]{"calorg","costaccount","material","beforeperiodqty","beforeperiodamount"},
                        new String[]{"beforeperiodwfqty","beforeperiodwfamount"});
        //处理空值为0
        beforeSetX= beforeSetX.map(new NullToZeroMapFunction(beforeSetX.getRowMeta(), new String[]{"beforeperiodwfqty", "beforeperiodwfamount"}));
        //差旧
        beforeSetX = beforeSetX.map(
                    new CalBeforePeriodMapFunction(beforeSetX.getRowMeta()));
        //标记为开始行
        beforeSetX = beforeSetX.addFields(new Field[]{new Field("beginrow", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ONE});

        // 对存在金额的记录进行合计,并以此作为基础数据去关联,过滤金额表示全部对冲，做冲销数量抵空处理
        DataSetX    beginDataSetX = dataSetX.filter(
                "periodinqty <> 0 or periodinamount <>0 or periodwriteoffqty<>0 or periodwriteoffamount <> 0 or periodnotwriteoffqty <>0 or periodnotwriteoffamount<>0");

        // Only current rows with at least one non-zero quantity or amount feed this step;
        // BeforePeriodSumRowGroupFunction collapses them per org, account, material and period.
        // Groups whose six sums are all zero contribute nothing here.
        beginDataSetX = beginDataSetX
                .groupBy(new String[]{"calorg","costaccount","material","period"})
                .reduceGroup(new BeforePeriodSumRowGroupFunction(beginDataSetX.getRowMeta()));

        // The reduced rows are added beside the summed current rows, not in their place, so a
        // group can carry an extra row next to its detail rows.
        dataSetX = dataSetX.union(beginDataSetX);

        // Because beginrow is also a join key, only rows whose beginrow equals 1 (the value
        // stamped on beforeSetX) can pick up the before-period quantity and amount. Rows left at 0
        // get nulls, which the next map turns into zero.
        dataSetX = dataSetX.leftJoin(beforeSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .on("beginrow", "beginrow")
                .select(dataSetX.getRowMeta().getFieldNames(), new String[]{"beforeperiodqty","beforeperiodamount"});

        //处理空值为0
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(), new String[]{"periodinqty", "periodinamount","periodwriteoffqty","periodwriteoffamount",
                "periodnotwriteoffqty", "periodnotwriteoffamount","beforeperiodqty","beforeperiodamount"}));

        //根据勾选方位当期未全部冲销数据是否展示进行确定数据
        if(rptParam.isWriteoffqtyzeronoshow()){
            // Runs only when the report option is set, regrouping per org, account, material and
            // period after the before-period values are in place.
            dataSetX = dataSetX.groupBy(new String[]{"calorg","costaccount","material","period"})
                    .reduceGroup(new BeginDataSubUnWriReduceFunction(dataSetX.getRowMeta()));
        }

        // CalPeriodEndGroupFunction sees all periods of one material at once, so it must run after
        // the begin-row join and the optional reduction above.
        dataSetX = dataSetX.groupBy(new String[]{"calorg","costaccount","material"})
                .reduceGroup(new CalPeriodEndGroupFunction(dataSetX.getRowMeta()));

        //初始化计算
        //初始话数据和当前初始化日期的合计
        initSetX = initSetX.groupBy(new String[]{"calorg","costaccount","material","period","periodtype"})
                .sum("initqty")
                .sum("initamount");
        //获取日期方案
        DataSetX allPeriodSetX = this.getAllPeriodDataSetX();
        //连接初始化方案
        allPeriodSetX = initSetX.leftJoin(allPeriodSetX)
                .on("periodtype", "periodtype")
                .select(new String[]{"calorg","costaccount","material","periodtype"},new String[]{"allperiod"});
        // The join above repeats each init group once per period of its period type, and grouping
        // on allperiod collapses those repeats to one row per material per period. For example,
        // two init rows of one type over twelve periods give 24 joined rows and 12 after grouping.
        allPeriodSetX = allPeriodSetX.groupBy(new String[]{"calorg","costaccount","material","allperiod"})
                .max("periodtype");
       //连接初始化数据
        initSetX = allPeriodSetX.leftJoin(initSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .on("allperiod", "period")
                .select(new String[]{"calorg","costaccount","material","allperiod"},new String[]{"initqty","initamount"});
        //计算初始化金额累加数量
        initSetX = initSetX.groupBy(new String[]{"calorg","costaccount","material"})
                .reduceGroup(new CalculateInitDataGroupFunction(initSetX.getRowMeta()));
        // 数据连接
        dataSetX = dataSetX.leftJoin(initSetX)
                .on("calorg", "calorg")
                .on("costaccount", "costaccount")
                .on("material", "material")
                .on("period", "allperiod")
                .select(dataSetX.getRowMeta().getFieldNames(),new String[]{"initqty","initamount"});
        //处理空值为0
        dataSetX = dataSetX.map(new NullToZeroMapFunction(dataSetX.getRowMeta(), new String[]{"initqty", "initamount"}));
        // 计算期初数据
        dataSetX = dataSetX.map(
                new CalInitDataMapFunction(dataSetX.getRowMeta()));

        // For periods without init data, initqty and initamount arrive as zero rather than null,
        // so CalInitDataMapFunction never sees nulls in those columns.
        return dataSetX;
    }

    /**
     * 获取周期方案所有日期
     */
    private DataSetX getAllPeriodDataSetX(){
        //获取方案和日期
        DataSet accountSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_bd_costaccount",
                "id as accountId,calpolicy.periodtype as periodType",
                new QFilter("id", "in", rptParam.getCostAccountIdSet()).toArray(), null);
        //构建所有的周期类型
        Set<Long> periodTypeIdSet = new HashSet<>(16);
        // A set is used so that cost accounts sharing one period type add it only once; the loop
        // runs over a copy of accountSet.
        for (Row account : accountSet.copy()) {
            periodTypeIdSet.add(account.getLong("periodType"));
        }
        //所有周期(滤除调整期间)
        QFilter periodFilter = QFilter.of("periodyear*100+periodnumber >= ?", rptParam.getStartPeriodNumber());
        // periodyear*100+periodnumber packs year and number into one integer, so period 3 of year
        // y becomes y*100+3 and the bounds compare by year first, then by number. The start and
        // end period numbers must use the same packing.
        periodFilter.and(QFilter.of("periodyear*100+periodnumber <= ?", rptParam.getEndPeriodNumber()));
        // Keeps only the calendars of the selected cost accounts, which ties each init row to its
        // own period type in doTransform.
        periodFilter.and("periodtype", "in", periodTypeIdSet);
        // Adjustment periods are excluded, so they never add extra period rows for the init data.
        periodFilter.and("isadjustperiod", "=", false);
        // id is exposed as allperiod to match the join keys used in doTransform.
        OrmInput periodInput = new OrmInput(this.getClass().getName(), "bd_period",
                "id as allperiod,periodtype", periodFilter.toArray());
        // Reading through the current job yields a DataSetX that can be joined with the other
        // streams of the same job.
        return ctx.getCurrentJob().fromInput(periodInput);
    }


}
