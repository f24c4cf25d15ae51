CREATE TABLE t_mpdm_materialplanusereg (fuseorgid BIGINT, fdataid BIGINT, fcreateorgid BIGINT, fadminorgid BIGINT, fctrlstrategy VARCHAR(1), fisassign VARCHAR(1), fassignorgid BIGINT);
CREATE TABLE t_mpdm_materialplan_u (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE t_mpdm_materialplanexc (fuseorgid BIGINT, fdataid BIGINT, fcreateorgid BIGINT, fnewdataid BIGINT);
