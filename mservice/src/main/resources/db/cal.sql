-- 出库核算报告及余额计算临时表（"cal"库）
create table t_cal_caloutrpt(fid bigint primary key, fcostaccountid bigint, fmaterialid bigint, fdividebasisid bigint,
	fcaldimensionid bigint, fdividebasisvalue varchar, fcaldimensionvalue varchar, faccounttype varchar, fperiodid bigint,
	fcaltime timestamp, fcalstatus varchar(1), fnextseq int, fcalorgid bigint, fcalrangeid bigint, flog varchar,
	foperationuserid bigint, fmatrix boolean, fcostatenddateenable boolean, fcostatenddate timestamp, fassistid bigint,
	fconfiguredcodeid bigint, fprojectid bigint, ftracknumberid bigint);
create table t_cal_caloutrptentry(fid bigint, fentryid bigint primary key, fseq int, fbizbillid bigint,
	fbizbillentryid bigint, fbilltypenum varchar, fbilltype varchar, fbillnumber varchar, finstr varchar, foutstr varchar,
	fbalancestr varchar, fparententryid bigint, fbizdate timestamp, fauditdate timestamp, fdescribe varchar);
create table t_cal_caloutrpt_dtl(fid bigint primary key, frptid bigint, fmatrixtype varchar, fbillno varchar,
	fbookdate timestamp, fauditdate timestamp, fcostsubelementid bigint, fbaseunitid bigint, fcurrencyid bigint,
	finqty decimal(23,10), finunitcost decimal(23,10), fincost decimal(23,10), foutqty decimal(23,10),
	foutunitcost decimal(23,10), foutcost decimal(23,10), fcostdomainkey varchar, fperiodid bigint, fcostaccountid bigint,
	fcaltime timestamp, fentryid bigint, fsortlistid bigint, fentity varchar, fremark varchar, fcostpricesource varchar,
	fmaterialid bigint, fbilltypename varchar);
create table t_bal_async_info(fbillid bigint);
create table t_cal_bal_tp(fbillid bigint);
