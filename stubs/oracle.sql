-- Sample rows for the H2 stand-in of the Oracle database: three objects, a value every ten minutes
-- for ten hours. Run on every connection, so it fills the table only once.
CREATE TABLE IF NOT EXISTS samples(tmsp TIMESTAMP, name VARCHAR2(40), val NUMBER);
INSERT INTO samples
  SELECT DATEADD(MINUTE, x * 10, TIMESTAMP '2026-12-01 00:00:00'), n.name, n.base + MOD(x * n.mult, 10)
  FROM SYSTEM_RANGE(0, 59), (VALUES ('db1', 20, 3), ('db2', 40, 7), ('app1', 10, 1)) n(name, base, mult)
  WHERE NOT EXISTS (SELECT 1 FROM samples);
