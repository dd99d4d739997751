/*
 * Runs the parent's transformation with negate false, so a receipt-field value of 5 lands as +5 in
 * both the periodbegin and periodend fields.
 */
package kd.fi.cal.report.newreport.stocksumlrpt.function;

import kd.bos.algo.RowMeta;

/**
 * 过去期间不参与汇总的发出：数量金额加回期初和期末（成本记录的数量金额在收入字段），收入字段清零，并计算期间号
 **/
public class BeginOutConDataMapFuction extends BeginInConDataMapFuction {

    private static final long serialVersionUID = 1L;

    public BeginOutConDataMapFuction(RowMeta rowMeta) {
        super(rowMeta, false);
    }
}
