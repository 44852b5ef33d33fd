-- Stand-in for the platform: the inventory application's parameter table.
create table T_IM_INVDBPARAM(FID bigint, FKEY varchar(100), FVALUE varchar(255));
