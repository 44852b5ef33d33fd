/*
 * Persists a cost-calculation report received as a queue message into the "cal" database route. It
 * writes one header row, then its entry rows under a sharding hint, then any matrix detail rows,
 * in that order. Acknowledgement happens only after all three writes finish. Any Throwable is
 * logged and swallowed, so a failed message is never acked.
 */
package kd.fi.calx.mservice.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.report.CalOutRptHolder;

public class CalReportConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(CalReportConsumer.class);
    private static final String INSERT_RPTHEAD_SQL = "insert into t_cal_caloutrpt(fid,fcostaccountid,fmaterialid,fdividebasisid,fcaldimensionid,fdividebasisvalue,fcaldimensionvalue,faccounttype,fperiodid,fcaltime,fcalstatus,fnextseq,fcalorgid,fcalrangeid,flog,foperationuserid,fmatrix,fcostatenddateenable,fcostatenddate,fassistid,fconfiguredcodeid,fprojectid,ftracknumberid)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_RPTENTRY_SQL = "insert into t_cal_caloutrptentry(fid,fentryid,fseq,fbizbillid,fbizbillentryid,fbilltypenum,fbilltype,fbillnumber,finstr,foutstr,fbalancestr,fparententryid,fbizdate,fauditdate,fdescribe)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_MATRIX_DTL_SQL = "insert into t_cal_caloutrpt_dtl (fid,frptid,fmatrixtype,fbillno,fbookdate,fauditdate,fcostsubelementid,fbaseunitid,fcurrencyid,finqty,finunitcost,fincost,foutqty,foutunitcost,foutcost,fcostdomainkey,fperiodid,fcostaccountid,fcaltime,fentryid,fsortlistid,fentity,fremark,fcostpricesource,fmaterialid,fbilltypename)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final DBRoute route = new DBRoute("cal");

    @Override
    public void onMessage(Object message, String id, boolean resend, MessageAcker messageAcker) {
        long startTime = System.currentTimeMillis();
        logger.info("CalReportConsumer-开始消费消息");
        try {
            CalOutRptHolder reportInfo = (CalOutRptHolder) message;
            Boolean matrix = reportInfo.getMatrix();
            String log = reportInfo.getLog();
            // For non-matrix reports with a non-empty log, the last character is dropped, so
            // "a;b;" becomes "a;b".
            if (!"".equals(log) && !log.isEmpty() && !matrix) {
                String newLog = log.substring(0, log.length() - 1);
                reportInfo.setNewLog(newLog);
            }
            // index 11 is fnextseq
            reportInfo.getRptHead()[11] = reportInfo.getEntrys().size() + 1;
            // fnextseq is set to one more than the entry count, so three entries give 4. It must
            // be set before the header is saved.
            Object[] header = reportInfo.getRptHead();
            this.saveHeadToDB(reportInfo.getRptHead());
            // The hint pins entry inserts to the shard of this header. It uses header[1]
            // (fcostaccountid) and header[8] (fperiodid), matching their column positions in
            // INSERT_RPTHEAD_SQL. The hint is closed when the try block ends.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_caloutrpt",
                    new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.eq, header[1]), new ShardingHintContext.ShardingHintCondition("fperiodid", FilterType.eq, header[8])})) {
                ctx.set();
                saveEntryToDB(reportInfo.getEntrys());
            }
            // Matrix details are written after the hint is closed, so no shard condition applies
            // to them.
            saveMatrixDtls(reportInfo.getMatrixDtls());
            // Reached only if the head, entry and detail inserts all succeed without throwing.
            messageAcker.ack(id);
        } catch (Throwable e) {
            logger.error("CalReportConsumer-消费失败", e);
            logger.info("CalReportConsumer-消费失败");
        }
        logger.info("CalReportConsumer-结束消费消息");
        // Integer division truncates, so 1999 ms is logged as 1 second.
        long time = (System.currentTimeMillis() - startTime) / 1000;
        logger.info("CalReportConsumer-消费消息耗时(秒)：" + time);
    }

    /**
     * Skips null or empty lists. Each array must hold 26 values in the column order of
     * INSERT_MATRIX_DTL_SQL.
     */
    private void saveMatrixDtls(List<Object[]> matrixDtls) {
        if (null != matrixDtls && matrixDtls.size() > 0) {
            logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库开始");
            DB.executeBatch(route, INSERT_MATRIX_DTL_SQL, matrixDtls);
            logger.info("CalOutRptHolder-matrixdtl:方程组明细插入数据库结束");
        }
    }

    /**
     * Each array must hold 15 values in INSERT_RPTENTRY_SQL column order. A null or empty list is
     * logged and skipped.
     */
    private void saveEntryToDB(List<Object[]> entrys) {
        if (entrys != null && !entrys.isEmpty()) {
            logger.info("CalReportConsumer:开始日志分录插入");
            DB.executeBatch(route, INSERT_RPTENTRY_SQL, entrys);
            logger.info("CalReportConsumer:结束日志分录插入");
        } else {
            logger.info("CalReportConsumer:日志分录为空");
        }
    }

    /**
     * The single head is wrapped in a one-element list so the batch API can insert its 23 values.
     */
    private void saveHeadToDB(Object[] head) {
        if (head != null && head.length >= 1) {
            logger.info("CalReportConsumer:开始日志表头插入");
            List<Object[]> params = new ArrayList<>(16);
            params.add(head);
            DB.executeBatch(route, INSERT_RPTHEAD_SQL, params);
            logger.info("CalReportConsumer:结束日志表头插入");
        } else {
            logger.info("CalReportConsumer:日志表头为空");
        }

    }
}
